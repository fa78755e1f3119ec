/*
 * Runs a timed trivia round over a live camera preview that can also record video. Questions are
 * fetched by a POST request for the device language and pushed onto a stack sorted so the lowest
 * difficulty id is popped first. They are shown one by one, and showNextQuestion fetches again
 * when the stack is empty. Each question starts a CountDownTimer whose length depends on
 * difficulty; its elapsed milliseconds live in _timerBarProgress, which pause, resume and saved
 * state share so the bar can continue from where it stopped. Picking an answer or running out of
 * time locks the buttons, reveals the correct one and shows a result overlay whose button moves
 * on, while stopping a recording asks whether to keep the video file.
 */
package quasavan.com.wethead.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import quasavan.com.wethead.API;
import quasavan.com.wethead.MainActivity;
import quasavan.com.wethead.PreferenceValues;
import quasavan.com.wethead.R;
import quasavan.com.wethead.WHLocale;
import quasavan.com.wethead.WetHeadApplication;
import quasavan.com.wethead.models.Question;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;
import java.util.concurrent.ExecutionException;

import pelrirex.com.easycam.CameraBase;
import pelrirex.com.easycam.ICameraCallback;
import pelrirex.com.easyfragments.NSFragment;
import pelrirex.com.easyhttp.Builder.JSONParameterBuilder;
import pelrirex.com.easyhttp.EasyHTTPCallback;
import pelrirex.com.easyhttp.Models.Header;
import pelrirex.com.easyhttp.Models.RequestParameters;
import pelrirex.com.easyhttp.PostRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own camera callback and as the click listener for the home button and the result
 * overlay button; answer buttons use _answerClickListener instead.
 */
public class RecorderFragment extends NSFragment implements ICameraCallback, View.OnClickListener {
    private ImageButton homeButton;
    public static final String TAG = "RecorderFragment";
    public static final String WH_LOG = "WETHEAD";

    /**
     * Bundle key for _timerBarProgress, written in onSaveInstanceState and read back in
     * onViewStateRestored.
     */
    public static final String VALUE_PROGRESS = "ProgressValue";

    /**
     * Question time limits in milliseconds, chosen by difficulty id in startTimer and also used as
     * the timer bar maximum.
     */
    public static final int DURATION_EASY = 30000;
    public static final int DURATION_NORMAL = 25000;
    public static final int DURATION_HARD = 20000;

    /**
     * Overwritten by startTimer before every timer is created, so the initial value is only a
     * default.
     */
    private int currentDuration = DURATION_HARD;

    public boolean toastShown = false;

    /**
     * Shared by onClick, onClickReceived and _answerClickListener, so an accepted tap on any of
     * them blocks the others for 750 ms.
     */
    private long _lastClickTime = 0;
    private CameraBase _cameraImplementation;
    private FrameLayout _content;
    private RelativeLayout _previewWindow;
    private ProgressBar _timerBar;
    /**
     * Elapsed milliseconds of the current question's timer: 0 before it starts and equal to the
     * duration once it finishes. A non-zero value when the timer is restarted is treated as an
     * offset to continue from.
     */
    private int _timerBarProgress;
    private CountDownTimer _countdownTimer;
    private TextView _question;
    private LinearLayout _answers;
    private FrameLayout _result;
    private View _resultPreviewWindow;
    private ImageView _resultHeaderMessage, _resultMessage;
    private File _videoOutputFile;

    private RelativeLayout _videoSaveNotice;
    private ImageView _videoSaveNoticeMessage;

    /**
     * Pending questions; pop takes the last element of the sorted list.
     */
    private final Stack<Question> _questionStack = new Stack<>();

    /**
     * Set only after showQuestion returns, so inside showQuestion it still refers to the previous
     * question.
     */
    private Question _currentQuestion;
    /**
     * True from the first tick until the timer finishes or onPause cancels it; onTick reads a
     * false value together with non-zero progress as a resumed timer.
     */
    private boolean _isTimerRunning = false;
    private View _cameraPreview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recorder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _content = (FrameLayout) view.findViewById(R.id.content);

        // Variable declarations
        this.homeButton = (ImageButton) view.findViewById(R.id.ibtn_recorder_hamburger);

        homeButton.setOnClickListener(this);
        _previewWindow = (RelativeLayout) view.findViewById(R.id.rl_recorder_previewwindow);
        _timerBar = (ProgressBar) view.findViewById(R.id.pbar_recorder_timer);
        _question = (TextView) view.findViewById(R.id.txt_recorder_overlay_trivia_question);
        _answers = (LinearLayout) view.findViewById(R.id.ll_recorder_overlay_trivia_answers);
        _question.setTypeface(MainActivity.getInstance().getTypeFace(MainActivity.FONT_MYRIADPRO));
        _result = (FrameLayout) view.findViewById(R.id.fl_recorder_result);
        _resultPreviewWindow = view.findViewById(R.id.v_recorder_result_previewwindow);
        _resultHeaderMessage = (ImageView) view.findViewById(R.id.img_recorder_result_header_message);
        _resultMessage = (ImageView) view.findViewById(R.id.img_recorder_result_message);

        _videoSaveNotice = (RelativeLayout) view.findViewById(R.id.rl_recorder_videosaved_notice);
        _videoSaveNoticeMessage = (ImageView) view.findViewById(R.id.img_recorder_videosaved_message);

        // Listeners
        view.findViewById(R.id.btn_recorder_result_positive).setOnClickListener(this);

        // The camera and its preview are built once per fragment instance; a recreated view with
        // an existing camera skips this block.
        if (_cameraImplementation == null) {
            ImageButton cameraRecorderButton = (ImageButton) view.findViewById(R.id.ibtn_cameracontrol);
            _cameraImplementation = new CameraBase.Builder(getContext(), "Wet Head", this)
                    .captureVideo(cameraRecorderButton, R.drawable.ic_btn_recording_start, R.drawable.ic_btn_recording_stop)
                    .build();
            _cameraPreview = _cameraImplementation.getPreview();
            // View sizes can only be read after layout, so the preview window height is fixed on
            // the first global layout pass.
            _cameraPreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Height-to-width screen ratio, rounded to two decimals. Example: 1920x1080
                    // gives 1.777…, rounded to 1.78, so the window is as tall as the preview is
                    // wide; 1024x768 gives 1.33, below 1.6, so it takes half the preview height.
                    // Exactly 1.6 counts as tall.
                    double ratio = (double) ((WetHeadApplication) getActivity().getApplicationContext()).getScreenSize().y / ((WetHeadApplication) getActivity().getApplicationContext()).getScreenSize().x;
                    ratio = Math.round(ratio * 100.0) / 100.0; // Round the ratio to two decimal places
                    ViewGroup.LayoutParams layoutParams = _previewWindow.getLayoutParams();
                    if (ratio < 1.6) {
                        layoutParams.height = _cameraPreview.getHeight() / 2;
                    } else {
                        layoutParams.height = _cameraPreview.getWidth();
                    }
                    _previewWindow.setLayoutParams(layoutParams);
                    // The preview window, the result preview window and the message spacer share
                    // one LayoutParams object, so all three get the same height.
                    _resultPreviewWindow.setLayoutParams(layoutParams);
                    View resultMessageWindow = view.findViewById(R.id.v_recorder_result_message_spacer);
                    resultMessageWindow.setLayoutParams(layoutParams);

                    _content.refreshDrawableState();
                    // Setting the layout params lays the views out again; once is enough.
                    _cameraPreview.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                }
            });
            // Index 0 places the preview beneath the other children of _content, so the overlays
            // draw over it.
            _content.addView(_cameraPreview, 0);
        }
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores elapsed progress so onResume and the next timer ticks can continue from it.
        if (savedInstanceState != null && savedInstanceState.containsKey(VALUE_PROGRESS)) {
            _timerBarProgress = savedInstanceState.getInt(VALUE_PROGRESS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(VALUE_PROGRESS, _timerBarProgress);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With a current question the fragment is returning from a pause, so the camera is
        // reopened and the timer continued. With none, this is the first resume, which loads or
        // pops the first question.
        if (_currentQuestion != null) {
            _cameraImplementation.openCamera();

            // start() restarts the CountDownTimer from its full duration, and onTick then adds the
            // saved progress as an offset. Example: paused at 8000 of 20000 ms, the bar continues
            // from 8000 and the question ends after 12000 more ms. An answered question, or one
            // whose timer never ticked, is not restarted.
            if (_timerBarProgress != 0 && !_currentQuestion.isAnswered()) {
                _countdownTimer.start();
            }
        } else {
            showNextQuestion();
        }
    }

    @Override
    public void onPause() {
        Log.d(WH_LOG, "called onPause");

        // Cancelling leaves _timerBarProgress at its last value, which is what onResume later
        // continues from.
        if (_isTimerRunning) {
            _countdownTimer.cancel();
            _isTimerRunning = false;
        }

        if (!_isTimerRunning) {
            homeButton.setEnabled(false);
            // get() blocks the calling thread until doInBackground returns, so the camera is
            // closed before super.onPause runs. onPostExecute re-enables the home button later on
            // the main thread; until then the button cannot navigate while the camera closes.
            try {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    public Void doInBackground(Void... params) {
                        Log.d(WH_LOG, "@onPause called doInBackground");
                        _cameraImplementation.closeCamera();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        Log.d(WH_LOG, "@onPause called onPostExecute");
                        homeButton.setEnabled(true);
                    }
                }.execute().get();
            } catch (ExecutionException | InterruptedException e) {
                // A failed or interrupted close is only logged; the finally block still calls
                // super.onPause.
                e.printStackTrace();
            } finally {
                super.onPause();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press, so leaving is refused while a recording is in
        // progress.
        boolean consumed = false;
        if (_cameraImplementation.isRecording()) {
            Toast.makeText(getContext(), "Stop recording first.", Toast.LENGTH_SHORT).show();
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void onClick(View view) {
        // Taps within 750 ms of the previous accepted tap are dropped, which stops a double tap
        // from skipping two questions.
        if (SystemClock.elapsedRealtime() - _lastClickTime < 750) {
            return;
        }

        _lastClickTime = SystemClock.elapsedRealtime();

        switch (view.getId()) {
            case R.id.ibtn_recorder_hamburger:
                if (!_cameraImplementation.isRecording()) {
                    MainActivity.getInstance().onBackPressed();
                } else {
                    Toast.makeText(getContext(), "Stop recording first.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_recorder_result_positive:
                // With questions still on the stack, the next one is shown before the overlay
                // hides, so its buttons and timer are in place when the result disappears.
                showNextQuestion();
                _result.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Same 750 ms debounce as onClick, reported to the caller as true when the click may proceed;
     * an accepted call also starts a new window.
     */
    @Override
    public boolean onClickReceived() {
        if (SystemClock.elapsedRealtime() - _lastClickTime < 750) {
            return false;
        }

        _lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    @Override
    public void onRecordingStart() {
    }

    @Override
    public void onRecordingStop(File videoOutputFile) {
        // Kept so the save dialog can delete the file on No or on cancel.
        _videoOutputFile = videoOutputFile; // Save reference for later use

        // Posting to the main looper builds the dialog on the UI thread, whichever thread delivers
        // the recording callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showVideoSaveDialog();
            }
        });
    }

    private final Runnable _loadQuestions = new Runnable() {
        @Override
        public void run() {
            try {
                // Only the language part of the locale is used; any language outside the six
                // listed falls back to English.
                String current = getResources().getConfiguration().locale.getLanguage();
                Log.d(WH_LOG, "current locale: " + current);
                WHLocale whLoc;
                switch (current) {
                    case "en":
                        whLoc = WHLocale.EN;
                        break;
                    case "fr":
                        whLoc = WHLocale.FR;
                        break;
                    case "ru":
                        whLoc = WHLocale.RU;
                        break;
                    case "de":
                        whLoc = WHLocale.DE;
                        break;
                    case "hu":
                        whLoc = WHLocale.HU;
                        break;
                    case "pt":
                        whLoc = WHLocale.PT;
                        break;
                    default:
                        whLoc = WHLocale.EN;
                        break;
                }
                Log.d(WH_LOG, "whLoc value: " + whLoc.getValue());
                // The access token is sent in the JSON body, while the language goes in the query
                // string.
                JSONParameterBuilder jsonParameterBuilder = new JSONParameterBuilder()
                        .addParameter("access_token", PreferenceValues.getToken());
                RequestParameters parameters = new RequestParameters.Builder(API.ENDPOINT_QUESTIONS + "questions?language=" + whLoc.getValue())
                        .headers(Header.generateInstanceOf(Header.PREBUILT_CONTENTTYPE_JSON))
                        .parameters(jsonParameterBuilder)
                        .build();
                // Callbacks are delivered through a main-looper Handler, so onStart and onFinish
                // can touch the progress dialog and the views.
                new PostRequest<>(parameters, new Handler(Looper.getMainLooper()), JSONArray.class, new EasyHTTPCallback<Void, JSONArray>() {
                    final ProgressDialog dialog = new ProgressDialog(getContext());

                    @Override
                    public void onStart() {
                        dialog.setMessage(getString(R.string.load_questions));
                        // The non-cancelable dialog blocks the screen until onFinish dismisses it
                        // in its finally block.
                        dialog.setCancelable(false);
                        dialog.show();
                    }

                    @Override
                    protected void onFinish(JSONArray result) {
                        if (result != null) {
                            Log.d(WH_LOG, "get questions result: " + result);
                        }
                        try {
                            // A null result throws here and is caught below. Each element needs
                            // question, category_id, difficulty_id and an answer array of objects
                            // with answer and correct. A missing key throws, which stops parsing
                            // and skips the sort, leaving any questions already pushed in arrival
                            // order.
                            for (int ctr = 0; ctr < result.length(); ctr++) {
                                JSONObject obj = result.getJSONObject(ctr);
                                Question.Builder b = new Question.Builder(obj.getString("question"));
                                b.setCategoryId(obj.getInt("category_id"));
                                b.setDifficultyId(obj.getInt("difficulty_id"));
                                JSONArray answers = obj.getJSONArray("answer");
                                for (int j = 0; j < answers.length(); j++) {
                                    JSONObject answer = answers.getJSONObject(j);
                                    b.addAnswer(answer.getString("answer"), answer.getBoolean("correct"));
                                }
                                _questionStack.push(b.build());
                            }

                            for (Question q : _questionStack) {
                                Log.d(WH_LOG, "old arrangement: " + q.getDifficultyId());
                            }
                            // Sorts by difficulty id, highest first, so pop returns the easiest.
                            // Example: ids 3, 1, 2 become 3, 2, 1, and the first pop yields the
                            // question with id 1. Stack extends Vector, so Collections.sort
                            // reorders it in place.
                            Collections.sort(_questionStack, new Comparator<Question>() {
                                @Override
                                public int compare(Question lhs, Question rhs) {
                                    return rhs.getDifficultyId() - lhs.getDifficultyId();
                                }
                            });

                            for (Question q : _questionStack) {
                                Log.d(WH_LOG, "new arrangement: " + q.getDifficultyId());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            dialog.dismiss();
                            // a failed or empty load leaves the stack empty, and loading again would repeat it
                            if (!_questionStack.isEmpty()) showNextQuestion();
                        }
                    }
                }).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void showNextQuestion() {
        // When the stack is empty this starts a request instead, and the question appears later
        // from the request's onFinish rather than from this call.
        if (_questionStack.size() != 0) {
            // showQuestion compares against _currentQuestion, so the new question is shown before
            // it is assigned; a freshly popped question therefore takes the reset branch at the
            // end of showQuestion.
            Question nextQuestion = _questionStack.pop();
            showQuestion(nextQuestion);
            _currentQuestion = nextQuestion;
        }
        else {
            _loadQuestions.run();
        }
    }

    private void showQuestion(Question question) {
        setHeaderImageResource(question.getCategoryId());

        // Resets the question scroll so that scrolling on a long previous question does not leave
        // the new one scrolled down.
        getView().findViewById(R.id.scv_recorder_question_scroll).scrollTo(0, 0);

        _question.setText(question.getQuestion());

        // Buttons are rebuilt for every question, and later code reaches them only through
        // _answers when locking them.
        _answers.removeAllViews();
        for (String answer : question.getAnswers()) {
            Button b = new Button(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            b.setLayoutParams(params);
            // Each padding is converted from px to dp by getDimensionInDP and back to px by
            // applyDimension. Example: a 24 px dimension at density 2.0 becomes 12, then 24 px
            // again.
            b.setPadding(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getDimensionInDP(R.dimen.trivia_answer_left_right_padding), getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getDimensionInDP(R.dimen.recorder_answer_padding), getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getDimensionInDP(R.dimen.trivia_answer_left_right_padding), getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getDimensionInDP(R.dimen.recorder_answer_padding), getResources().getDisplayMetrics())
            );
            // Only the correct answer gets the transition background, so starting transitions on
            // all buttons later reveals just that one.
            if (question.isAnswerCorrect(answer)) {
                b.setBackgroundResource(R.drawable.trn_btn_answer);
            } else {
                b.setBackgroundResource(R.drawable.btn_answer);
            }
            b.setText(answer);
            b.setTextColor(Color.parseColor("#FFFFFF"));
            // setTextSize(float) takes scaled pixels, so the dp number from getDimensionInDP is
            // applied as sp.
            b.setTextSize(getDimensionInDP(R.dimen.recorder_answer_textSize));
            b.setTypeface(MainActivity.getInstance().getTypeFace(MainActivity.FONT_MYRIADPRO), Typeface.BOLD);
            b.setShadowLayer(3.0f, -3.0f, 3.0f, Color.parseColor("#80000000"));

            // Showing an answered current question again puts it in the revealed state at once and
            // leaves the buttons without listeners.
            if (question == _currentQuestion && _currentQuestion.isAnswered()) {
                if (b.getBackground() instanceof TransitionDrawable)
                    ((TransitionDrawable) b.getBackground()).startTransition(0);
            } else {
                b.setOnClickListener(_answerClickListener);
            }
            _answers.addView(b);
        }
        // For the current question, existing progress is kept and the timer restarts only if it is
        // unanswered. A different question resets progress and the bar to 0 before timing starts.
        if (question == _currentQuestion) {
            if (!_currentQuestion.isAnswered()) {
                startTimer(question);
            }
        }
        else {
            _timerBarProgress = 0;
            _timerBar.setProgress(0);
            startTimer(question);
        }

    }

    private final View.OnClickListener _answerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (SystemClock.elapsedRealtime() - _lastClickTime < 750) {
                return;
            }
            _lastClickTime = SystemClock.elapsedRealtime();

            // Stops the timer so it cannot also reach onFinish and show a second, negative result.
            _countdownTimer.cancel();

            _currentQuestion.setAnswered(true);

            // The button's text is the answer string passed to Question, so it serves as the key
            // for isAnswerCorrect.
            final String selectedAnswer = ((Button) view).getText().toString();

            // Disable all the buttons in the layout
            for (int ctr = 0; ctr < _answers.getChildCount(); ctr++) {
                // Removing the listener from every button prevents a second answer, and the 500 ms
                // transition reveals the correct one.
                if (_answers.getChildAt(ctr) instanceof Button) {
                    _answers.getChildAt(ctr).setOnClickListener(null);
                    if (_answers.getChildAt(ctr).getBackground() instanceof TransitionDrawable) {
                        ((TransitionDrawable) _answers.getChildAt(ctr).getBackground()).startTransition(500);
                    }
                }
            }

            // The 500 ms delay matches the transition, so the result appears after the reveal; the
            // detached check keeps the result off a fragment that is no longer attached.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDetached()) {
                        if (_currentQuestion.isAnswerCorrect(selectedAnswer)) {
                            showPositiveResult();
                        } else {
                            showNegativeResult();
                        }
                    }
                }
            }, 500);
        }
    };

    private void showPositiveResult() {
        _resultHeaderMessage.setImageResource(R.drawable.design_message_correct);
        _resultMessage.setImageResource(R.drawable.design_message_passwethead);
        _result.setVisibility(View.VISIBLE);
    }

    private void showNegativeResult() {
        _resultHeaderMessage.setImageResource(R.drawable.design_message_wrong);
        _resultMessage.setImageResource(R.drawable.design_message_pull_one);
        _result.setVisibility(View.VISIBLE);
    }

    private void showVideoSaveDialog() {
        // The dialog is stretched to the full screen size with a transparent background, so the
        // inquiry layout alone defines what is seen.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_inquiry);
        dialog.getWindow().setLayout(((WetHeadApplication) getActivity().getApplicationContext()).getScreenSize().x, ((WetHeadApplication) getActivity().getApplicationContext()).getScreenSize().y);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        // A back press or an outside touch counts as declining, so the recorded file is deleted.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                _videoOutputFile.delete();
            }
        });

        ImageView videoSaveDialogMessage = (ImageView) dialog.findViewById(R.id.img_dialoginquiry_message);
        videoSaveDialogMessage.setImageResource(R.drawable.design_message_videosave_inquiry);

        // Yes keeps the file where the camera wrote it and only shows the saved notice.
        dialog.findViewById(R.id.btn_dialog_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showVideoSavedNotice();
            }
        });
        dialog.findViewById(R.id.btn_dialog_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                _videoOutputFile.delete();
            }
        });

        dialog.show();
    }

    /**
     * Fades the notice message in over 500 ms, then out over 500 ms once the fade-in ends, then
     * hides the container, about one second in all.
     */
    private void showVideoSavedNotice() {
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(500);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _videoSaveNotice.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(500);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _videoSaveNoticeMessage.startAnimation(fadeOutAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        _videoSaveNotice.setVisibility(View.VISIBLE);
        _videoSaveNoticeMessage.startAnimation(fadeInAnimation);
    }

    private void startTimer(Question question) {
        // Difficulty ids 1, 2 and 3 map to 30, 25 and 20 seconds, and any other id gets 30
        // seconds. A null question starts nothing.
        if (question != null) {
            Log.d(WH_LOG, "DIFFICULTY ID: " + question.getDifficultyId());
            // Determine the duration to use depending on the difficulty ID
            switch (question.getDifficultyId()) {
                case 1:
                    Log.d(WH_LOG, "EASY QUESTION");
                    currentDuration = DURATION_EASY;
                    break;
                case 2:
                    Log.d(WH_LOG, "NORMAL QUESTION");
                    currentDuration = DURATION_NORMAL;
                    break;
                case 3:
                    Log.d(WH_LOG, "HARD QUESTION");
                    currentDuration = DURATION_HARD;
                    break;
                default:
                    currentDuration = DURATION_EASY;
            }
            // A new timer is made for every question because CountDownTimer takes its duration
            // only at construction; the bar maximum equals that duration, so progress counts
            // milliseconds.
            createNewTimerInstance(currentDuration);
            _timerBar.setMax(currentDuration);
            Log.d(WH_LOG, "onFinish new currentDuration: " + currentDuration);
            _countdownTimer.start();
        }
    }

    private void setHeaderImageResource(int categoryId) {
        ImageView categoryHeader = (ImageView) getView().findViewById(R.id.img_recorder_header);
        // Category ids 1 to 10 each choose a header image; any other id leaves the previous image
        // in place.
        switch (categoryId) {
            case 1:
                categoryHeader.setImageResource(R.drawable.design_header_language);
                break;
            case 2:
                categoryHeader.setImageResource(R.drawable.design_header_sports);
                break;
            case 3:
                categoryHeader.setImageResource(R.drawable.design_header_science);
                break;
            case 4:
                categoryHeader.setImageResource(R.drawable.design_header_games);
                break;
            case 5:
                categoryHeader.setImageResource(R.drawable.design_header_art);
                break;
            case 6:
                categoryHeader.setImageResource(R.drawable.design_header_politics);
                break;
            case 7:
                categoryHeader.setImageResource(R.drawable.design_header_environment);
                break;
            case 8:
                categoryHeader.setImageResource(R.drawable.design_header_history);
                break;
            case 9:
                categoryHeader.setImageResource(R.drawable.design_header_shows);
                break;
            case 10:
                categoryHeader.setImageResource(R.drawable.design_header_music);
                break;
        }
    }

    private float getDimensionInDP(int id) {
        // getDimension returns pixels, and dividing by density gives dp. Example: 30 px at density
        // 1.5 gives 20.
        return getResources().getDimension(id) / getResources().getDisplayMetrics().density;
    }

    private void createNewTimerInstance(final int duration) {
        // A 1 ms interval asks for ticks as often as the system delivers them, so the bar moves
        // smoothly.
        _countdownTimer = new CountDownTimer(duration, 1) {

            private int _tempProgress = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                // A tick with the running flag false but progress already set means the timer was
                // restarted after a pause, so that progress becomes the offset added to elapsed
                // time.
                if (!_isTimerRunning && _timerBarProgress != 0) {
                    _tempProgress = _timerBarProgress;
                }
                // Progress of 0 means counting from the start, so any stored offset is dropped.
                if (_timerBarProgress == 0 && _tempProgress != 0) {
                    _tempProgress = 0;
                }
                _isTimerRunning = true;
                if (_tempProgress != 0) {
                    // Progress is the time elapsed since this start plus the offset. Example:
                    // offset 8000, duration 20000 and 3000 ms elapsed give 11000.
                    _timerBar.setProgress((int) (duration - millisUntilFinished) + _tempProgress);
                    _timerBarProgress = (int) (duration - millisUntilFinished) + _tempProgress;
                } else {
                    _timerBar.setProgress((int) (duration - millisUntilFinished));
                    _timerBarProgress = (int) (duration - millisUntilFinished);
                }
                // With an offset, progress reaches the duration before the timer's own end, so the
                // finish is triggered here. Example: an offset of 8000 out of 20000 ends after
                // 12000 ms.
                if (_timerBarProgress >= duration) {
                    onFinish();
                }
            }

            @Override
            public void onFinish() {
                // Cancel stops further ticks when onFinish is called from onTick rather than by
                // the timer itself.
                this.cancel();
                _isTimerRunning = false;
                _timerBarProgress = duration;
                _timerBar.setProgress(_timerBarProgress);
                if (_tempProgress != 0) {
                    _tempProgress = 0;
                }

                // A timeout counts as answered, so onResume does not restart the timer and the
                // buttons are locked as on a wrong answer.
                _currentQuestion.setAnswered(true);

                // Disable all buttons
                for (int ctr = 0; ctr < _answers.getChildCount(); ctr++) {
                    if (_answers.getChildAt(ctr) instanceof Button) {
                        _answers.getChildAt(ctr).setOnClickListener(null);
                        if (_answers.getChildAt(ctr).getBackground() instanceof TransitionDrawable) {
                            ((TransitionDrawable) _answers.getChildAt(ctr).getBackground()).startTransition(500);
                        }
                    }
                }

                // Waits for the 500 ms reveal, then shows the wrong-answer result, which every
                // timeout gets.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNegativeResult();
                    }
                }, 500);
            }
        };
    }
}
