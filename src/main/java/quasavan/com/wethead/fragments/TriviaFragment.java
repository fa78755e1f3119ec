/*
 * Runs a timed trivia screen: questions are fetched by POST for the device language, parsed into
 * Question objects, sorted so the easiest are popped first, and shown one at a time as generated
 * answer buttons. onResume starts the flow through showNextQuestion, which pops the stack, or runs
 * _loadQuestions when the stack is empty; the load callback then calls showNextQuestion again.
 * Each shown question starts a CountDownTimer whose length depends on difficulty, and its elapsed
 * milliseconds are kept in _timerBarProgress so a pause and resume continue from that point.
 * Answering or timing out disables the buttons, runs their background transitions and, half a
 * second later, shows a result dialog whose positive button moves to the next question.
 */
package quasavan.com.wethead.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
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
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import quasavan.com.wethead.API;
import quasavan.com.wethead.MainActivity;
import quasavan.com.wethead.PreferenceValues;
import quasavan.com.wethead.R;
import quasavan.com.wethead.WHLocale;
import quasavan.com.wethead.WetHeadApplication;
import quasavan.com.wethead.models.Question;

import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Stack;

import pelrirex.com.easyfragments.NSFragment;
import pelrirex.com.easyhttp.Builder.JSONParameterBuilder;
import pelrirex.com.easyhttp.EasyHTTPCallback;
import pelrirex.com.easyhttp.Models.Header;
import pelrirex.com.easyhttp.Models.RequestParameters;
import pelrirex.com.easyhttp.PostRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment itself listens only for the hamburger button; answer buttons use
 * _answerClickListener.
 */
public class TriviaFragment extends NSFragment implements View.OnClickListener
{

	public static final String TAG = "TriviaFragment", WH_LOG = "WETHEAD", VALUE_PROGRESS = "ProgressValue";

	/**
	 * Durations are in milliseconds and also become the timer bar's max, so bar progress is
	 * elapsed milliseconds.
	 */
	public static final int DURATION_EASY = 30000; //30 seconds
	public static final int DURATION_NORMAL = 25000; //25 seconds
	public static final int DURATION_HARD = 20000; //20 seconds

	/**
	 * Replaced by startTimer for every question; this value is only the starting default.
	 */
	private int currentDuration = DURATION_HARD;
	/**
	 * Elapsed milliseconds of the current question's timer, including time carried over from
	 * before a pause; saved to and restored from the instance state.
	 */
	private int _timerBarProgress;

	private ProgressBar _timerBar;
	private TextView _question;
	private CountDownTimer _countdownTimer;
	private LinearLayout _answers;

	/**
	 * Shared by the answer listener and onClick, so one 750 ms debounce window covers both kinds
	 * of button.
	 */
	private long _lastClickTime = 0;

	private Question _currentQuestion;

	/**
	 * After the sort in _loadQuestions, the top of the stack holds the lowest difficulty id, so
	 * pop returns the easiest remaining question.
	 */
	private final Stack<Question> _questionStack = new Stack<Question>();

	/**
	 * Set true on the first tick of a timer and false on pause or finish; onTick uses the false
	 * state to detect a resumed timer.
	 */
	private boolean _isTimerRunning = false;

	private final View.OnClickListener _answerClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

			//Delay between onClick listeners
			if (SystemClock.elapsedRealtime() - _lastClickTime < 750) return;

			// Only a click outside the 750 ms window gets here and restarts the window.
			_lastClickTime = SystemClock.elapsedRealtime();

			//cancel the countdown timer
			_countdownTimer.cancel();

			// Marking the question answered stops onResume from restarting the timer and lets
			// onDestroy drop it.
			_currentQuestion.setAnswered(true);

			final String selectedAnswer = ((Button) v).getText().toString();

			// Every answer button loses its listener so only one answer counts, and any
			// TransitionDrawable background starts a 500 ms transition.
			for (int ctr = 0; ctr < _answers.getChildCount(); ctr++)
			{
				if (_answers.getChildAt(ctr) instanceof Button)
				{
					//disable any subsequent clicks
					_answers.getChildAt(ctr).setOnClickListener(null);

					if (_answers.getChildAt(ctr).getBackground() instanceof TransitionDrawable)
					{
						TransitionDrawable transitionDrawable = (TransitionDrawable) _answers.getChildAt(ctr).getBackground();
						transitionDrawable.startTransition(500);
					}
				}
			}

			// The 500 ms delay matches the transition length, so the dialog appears after the
			// buttons finish changing.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The fragment may have been detached during the delay; getActivity would then
					// be unusable for the dialog.
					if (!isAdded()) return;

					final boolean isAnswerCorrect = _currentQuestion.isAnswerCorrect(selectedAnswer);

					final Dialog dialog = new Dialog(getActivity());

					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

					if (isAnswerCorrect)
					{
						dialog.setContentView(R.layout.layout_dialog_correct);
					}
					else
					{
						dialog.setContentView(R.layout.layout_dialog_wrong);
					}

					// The dialog window is sized to the full screen size held by the application
					// object, with a transparent background behind its layout.
					dialog.getWindow().setLayout(((WetHeadApplication) getActivity().getApplicationContext()).getScreenSize().x, ((WetHeadApplication) getActivity().getApplicationContext()).getScreenSize().y);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

					dialog.setCancelable(true);
					// Cancelling the result dialog leaves the trivia screen through the activity's
					// back handling instead of moving on.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							MainActivity.getInstance().onBackPressed();
							dialog.dismiss();
						}
					});


					dialog.findViewById(R.id.btn_dialog_positive).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showNextQuestion();
							dialog.dismiss();
						}
					});

					dialog.show();
				}
			}, 500);
		}
	};

	private final Runnable _loadQuestions = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{

				// Only the language part of the configured locale picks the question language; any
				// language not listed falls back to English.
				final Locale current = getResources().getConfiguration().locale;

				Log.d(WH_LOG, "current locale: " + current.getLanguage());

				WHLocale whLoc;

				switch (current.getLanguage()) {
					case "en":
						whLoc = WHLocale.EN;
						break;
					case "fr":
						whLoc = WHLocale.FR;
						break;
					case "de":
						whLoc = WHLocale.DE;
						break;
					case "ru":
						whLoc = WHLocale.RU;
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

				// The access token goes in the JSON body, while the language goes in the query
				// string of the URL.
				final JSONParameterBuilder jsonParameterBuilder = new JSONParameterBuilder()
						.addParameter("access_token", PreferenceValues.getToken());

				final RequestParameters parameters = new RequestParameters.Builder(API.ENDPOINT_QUESTIONS + "questions?language=" + whLoc.getValue())
						.headers(Header.generateInstanceOf(Header.PREBUILT_CONTENTTYPE_JSON))
						.parameters(jsonParameterBuilder)
						.build();

				// A main-looper Handler is passed in; the callbacks below show dialogs and change
				// views, which Android only allows on the main thread.
				new PostRequest<>(parameters, new Handler(Looper.getMainLooper()), JSONArray.class,
						new EasyHTTPCallback<Void, JSONArray>()
						{

							// Created along with the callback so onStart and onFinish share one
							// non-cancelable progress dialog.
							final ProgressDialog dialog = new ProgressDialog(getContext());

							@Override
							public void onStart()
							{
								dialog.setMessage(getString(R.string.load_questions));
								dialog.setCancelable(false);
								dialog.show();
							}

							@Override
							protected void onFinish(JSONArray result)
							{

								Log.d(WH_LOG, "called onFinish");

								if (result != null)
								{
									Log.d(WH_LOG, "get questions result: " + result);
								}

								try
								{
									// A null result throws here and is caught below, leaving the
									// stack as it was; each object needs question, category_id,
									// difficulty_id and an answer array of answer/correct pairs.
									for (int ctr = 0; ctr < result.length(); ctr++)
									{
										final JSONObject currentDataBlock = result.getJSONObject(ctr);

										final Question.Builder qBuilder = new Question.Builder(currentDataBlock.getString("question"));

										qBuilder.setCategoryId(currentDataBlock.getInt("category_id"));

										qBuilder.setDifficultyId(currentDataBlock.getInt("difficulty_id"));

										final JSONArray answers = currentDataBlock.getJSONArray("answer");

										for (int ansCtr = 0; ansCtr < answers.length(); ansCtr++) {

											final JSONObject answerBlock = answers.getJSONObject(ansCtr);

											qBuilder.addAnswer(answerBlock.getString("answer"), answerBlock.getBoolean("correct"));
										}

										_questionStack.push(qBuilder.build());
									}



									for (Question q : _questionStack) {
										Log.d(WH_LOG, "old arrangement: " + q.getDifficultyId());
									}

									// Sorting by difficulty descending puts the easiest last, at
									// the stack top; for difficulties 2, 1, 3 the stack becomes 3,
									// 2, 1 and pop returns the difficulty 1 question first.
									Collections.sort(_questionStack, new Comparator<Question>()
									{
										@Override
										public int compare(Question current, Question next) {
											return (next.getDifficultyId()-current.getDifficultyId());
										}
									});

								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								finally
								{
									dialog.dismiss();
									// a failed or empty load leaves the stack empty, and loading again would repeat it
									if (!_questionStack.isEmpty()) showNextQuestion();
								}
							}
						}).execute();

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_trivia, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The views are looked up once here; every later method uses these fields.
		_timerBar = (ProgressBar) view.findViewById(R.id.pbar_trivia_timer);
		_question = (TextView) view.findViewById(R.id.txt_trivia_question);
		_answers = (LinearLayout) view.findViewById(R.id.ll_trivia_answers);
		view.findViewById(R.id.ibtn_trivia_hamburger).setOnClickListener(this);

		_question.setTypeface(MainActivity.getInstance().getTypeFace(MainActivity.FONT_MYRIADPRO));
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null)
		{

			// Restores only the elapsed timer progress; the question itself is not part of the
			// saved state.
			if (savedInstanceState.containsKey(VALUE_PROGRESS))
				_timerBarProgress = savedInstanceState.getInt(VALUE_PROGRESS);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putInt(VALUE_PROGRESS, _timerBarProgress);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume()
	{
		Log.d(WH_LOG, "called onResume _timerBarProgress: " + _timerBarProgress);
		super.onResume();

		// A question already on screen is resumed only if its timer had progressed and it is still
		// unanswered; otherwise nothing restarts.
		if (_currentQuestion != null)
		{
			if (_timerBarProgress != 0 && !_currentQuestion.isAnswered())
			{
				// start() reruns the whole duration from zero; onTick adds the saved progress so
				// the bar continues where it stopped.
				_countdownTimer.start();
			}
		}
		else
		{
			showNextQuestion();
		}
	}

	@Override
	public void onPause()
	{
		Log.d(WH_LOG, "called onPause _timerBarProgress: " + _timerBarProgress);
		// The elapsed time stays in _timerBarProgress so onResume can continue from it.
		if (_isTimerRunning)
		{
			_countdownTimer.cancel();
			_isTimerRunning = false;
		}
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		Log.d(WH_LOG, "called onDestroy");
		// Resetting progress here means the next timer starts from zero instead of carrying over
		// old progress.
		_timerBarProgress = 0;
		_timerBar.setProgress(0);

		if (_currentQuestion != null)
		{
			// Dropping an answered question makes the next onResume show a new one; an unanswered
			// question is kept for resuming.
			if (_currentQuestion.isAnswered())
				_currentQuestion = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		// Clicks within 750 ms of the last one, including an answer click, are ignored.
		if (SystemClock.elapsedRealtime() - _lastClickTime >= 750)
		{
			_lastClickTime = SystemClock.elapsedRealtime();

			switch (v.getId())
			{
				case R.id.ibtn_trivia_hamburger:
					MainActivity.getInstance().onBackPressed();
					break;
			}
		}
	}

	private void showNextQuestion()
	{

		// An empty stack triggers a fresh load whose callback calls this method again once
		// questions arrive.
		if (_questionStack.size() != 0)
		{
			final Question nextQuestion = _questionStack.pop();
			showQuestion(nextQuestion);
			// Assigned after showQuestion, so inside showQuestion the popped question differs from
			// _currentQuestion and takes the branch that resets progress and starts a new timer.
			_currentQuestion = nextQuestion;
		}
		else
		{
			_loadQuestions.run();
		}
	}

	private void showQuestion(final Question question)
	{

		// Header images depend on the view, so showQuestion needs onViewCreated to have run.
		setHeaderImageResource(question.getCategoryId());

		_question.setText(question.getQuestion());

		Log.d(WH_LOG, "question: " + question.getQuestion());
		Log.d(WH_LOG, "difficulty_id: " + question.getDifficultyId());

		// Buttons from the previous question are removed before the new answers are added.
		_answers.removeAllViews();



		for (String s : question.getAnswers())
		{
			final Button btn = new Button(getContext());

			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			lp.gravity = Gravity.CENTER;
			btn.setLayoutParams(lp);

			// The pixel dimension is turned into dp and back into pixels: a 16dp dimension on
			// density 3 gives 48 px, then 16, then 48 px.
			int ptLR = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					getDimensionInDP(R.dimen.trivia_answer_left_right_padding), getResources().getDisplayMetrics());

			int ptTB = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					getDimensionInDP(R.dimen.trivia_answer_padding), getResources().getDisplayMetrics());

			btn.setPadding(ptLR, ptTB, ptLR, ptTB);


			// The correct answer gets its own background drawable, so a transition started later
			// shows it apart from the other answers.
			if (question.isAnswerCorrect(s))
			{
				btn.setBackgroundResource(R.drawable.trn_btn_answer);
			}
			else
			{
				btn.setBackgroundResource(R.drawable.btn_answer);
			}

			btn.setText(s);
			btn.setTextColor(Color.parseColor("#FFFFFF"));
			// setTextSize with one float argument reads the value as sp, so the dp number is used
			// as an sp size.
			btn.setTextSize(getDimensionInDP(R.dimen.trivia_answer_textSize));
			btn.setTypeface(MainActivity.getInstance().getTypeFace(MainActivity.FONT_MYRIADPRO), Typeface.BOLD);
			btn.setShadowLayer(3, -3, 3, Color.parseColor("#80000000") );

			//the current question has already been answered:
			//set background transition to final phase
			if (question == _currentQuestion && _currentQuestion.isAnswered())
			{
				// startTransition(0) jumps straight to the final frame without animating.
				if (btn.getBackground() instanceof TransitionDrawable)
				{
					TransitionDrawable transitionDrawable = (TransitionDrawable) btn.getBackground();
					transitionDrawable.startTransition(0);
				}
			}
			else
			{
				// Only buttons of an unanswered question receive the click listener.
				btn.setOnClickListener(_answerClickListener);
			}
			_answers.addView(btn);
		}


		// A question that is already current only restarts its timer when still unanswered; a new
		// question resets the bar to zero first.
		if(question == _currentQuestion)
		{
			if(!_currentQuestion.isAnswered())
				startTimer(question);
		}
		else
		{
			_timerBarProgress = 0;
			_timerBar.setProgress(0);
			startTimer(question);
		}

	}

	private void startTimer(Question question) {


		if(question != null)
		{

			Log.d(WH_LOG, "DIFFICULTY ID: " + question.getDifficultyId());

			// Difficulty 1 gets 30 s, 2 gets 25 s, 3 gets 20 s; any other id falls back to 30 s.
			switch (question.getDifficultyId())
			{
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
					//default at 30 seconds
					currentDuration = DURATION_EASY;
					break;
			}

			createNewTimerInstance(currentDuration);
			// Setting the max to the duration lets the bar take elapsed milliseconds directly as
			// its progress.
			_timerBar.setMax(currentDuration);
			_countdownTimer.start();
		}
	}

	private void setHeaderImageResource(int categoryId)
	{

		// Category ids outside 1 to 10 leave the header image as it was.
		final ImageView categoryHeader = (ImageView) getView().findViewById(R.id.img_trivia_header);

		switch (categoryId)
		{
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

	private float getDimensionInDP(int id)
	{
		// Divides the pixel value by screen density to get dp; 48 px at density 3 returns 16.
		return getResources().getDimension(id) / getResources().getDisplayMetrics().density;
	}

	private void createNewTimerInstance(final int duration) {

		// A 1 ms tick interval updates the bar as often as the timer delivers ticks.
		_countdownTimer = new CountDownTimer(duration, 1) {

			private int _tempProgress = 0;

			@Override
			public void onTick(long millisUntilFinished) {

				// On the first tick after a resume, the saved progress is kept as an offset: with
				// 8000 ms saved of 20000, progress runs from 8000 and reaches 20000 after 12000
				// ms.
				if (!_isTimerRunning && _timerBarProgress != 0) _tempProgress = _timerBarProgress;

				// A progress reset to zero by a new question clears any offset left from a
				// previous resume.
				if (_timerBarProgress == 0 && _tempProgress != 0) _tempProgress = 0;

				_isTimerRunning = true;

				if (_tempProgress != 0) {
					_timerBar.setProgress((int) (duration - millisUntilFinished) + _tempProgress);
					_timerBarProgress = (int) (duration - millisUntilFinished) + _tempProgress;
				} else {
					_timerBar.setProgress((int) (duration - millisUntilFinished));
					_timerBarProgress = (int) (duration - millisUntilFinished);
				}

				// With an offset, the progress can reach the duration before the timer ends, so
				// onFinish is called here directly.
				if (_timerBarProgress >= duration) {
					onFinish();
				}

			}

			@Override
			public void onFinish() {

				// Cancelling first stops further ticks, since onFinish may be entered from onTick
				// while the timer is still running.
				cancel();

				_isTimerRunning = false;
				_timerBarProgress = duration;
				_timerBar.setProgress(_timerBarProgress);
				// A timeout counts as an answer, so onResume will not restart this timer.
				_currentQuestion.setAnswered(true);

				for (int ctr = 0; ctr < _answers.getChildCount(); ctr++) {

					if (_answers.getChildAt(ctr) instanceof Button) {
						//disable any subsequent clicks
						_answers.getChildAt(ctr).setOnClickListener(null);

						if (_answers.getChildAt(ctr).getBackground() instanceof TransitionDrawable) {
							TransitionDrawable transitionDrawable = (TransitionDrawable) _answers.getChildAt(ctr).getBackground();
							transitionDrawable.startTransition(500);
						}
					}
				}

				// After the 500 ms transition, a timeout always shows the wrong-answer dialog.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {

						if (!isAdded()) return;

						final Dialog dialog = new Dialog(getActivity());

						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

						dialog.setContentView(R.layout.layout_dialog_wrong);

						dialog.getWindow().setLayout(((WetHeadApplication) getActivity().getApplicationContext()).getScreenSize().x, ((WetHeadApplication) getActivity().getApplicationContext()).getScreenSize().y);
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						// Not cancelable, so the positive button, which loads the next question,
						// is the only way out.
						dialog.setCancelable(false);

						dialog.findViewById(R.id.btn_dialog_positive).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showNextQuestion();
								dialog.dismiss();
							}
						});

						dialog.show();
					}
				}, 500);

			}

		};

	}

}
