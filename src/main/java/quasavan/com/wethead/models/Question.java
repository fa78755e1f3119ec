/*
 * Holds a quiz question's text, category and difficulty, with each answer text mapped to whether
 * it is correct, plus a changeable answered flag. Instances come only from Builder, and its answer
 * map is copied at build time.
 */
package quasavan.com.wethead.models;

import java.util.HashMap;
import java.util.Set;

public class Question {
    private String _question;
    private int _categoryId;

    private int _difficultyId;
    /**
     * Keys are answer texts; adding the same text twice keeps the last flag.
     */
    private final HashMap<String, Boolean> _answers = new HashMap<>();

    //flags
    private boolean _isAnswered = false;

    private Question() {}

    private Question(Builder builder) {
        _question = builder._question;
        _categoryId = builder._categoryId;
        _difficultyId = builder._difficultyId;
        // Because the map is copied, later addAnswer calls on the builder don't change this
        // question.
        _answers.putAll(builder._answers);
    }

    public String getQuestion() {
        return _question;
    }

    public int getCategoryId() {
        return _categoryId;
    }

    public int getDifficultyId() {
        return _difficultyId;
    }

    public Set<String> getAnswers() {
        // A live view of the map's keys in hash order, not insertion order; removing a key from it
        // removes that answer.
        return _answers.keySet();
    }

    public boolean isAnswerCorrect(String answer) {
        // The answer must be one of the keys; any other text makes get return null, and unboxing
        // it throws NullPointerException.
        return _answers.get(answer).booleanValue();
    }

    public boolean isAnswered() {
        return _isAnswered;
    }

    public void setAnswered(boolean answered) {
        _isAnswered = answered;
    }

    public static class Builder {
        private String _question;
        private int _categoryId;
        private int _difficultyId;
        private final HashMap<String, Boolean> _answers = new HashMap<>();

        private Builder() {}

        public Builder(String question) {
            _question = question;
        }

        public Builder setCategoryId(int categoryId) {
            _categoryId = categoryId;
            return this;
        }

        public Builder setDifficultyId(int difficultyId) {
            _difficultyId = difficultyId;
            return this;
        }

        public Builder addAnswer(String answer, boolean isCorrectAnswer) {
            _answers.put(answer, isCorrectAnswer);
            return this;
        }

        public Question build() {
            return new Question(this);
        }
    }
}
