package quasavan.com.wethead.implementations.roulette;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import quasavan.com.wethead.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * View for visualization of roulette wheel.
 */
public class RouletteWheel extends FrameLayout implements View.OnClickListener {

    /**
     * Result code that recognizes result as pull last 1 pass.
     */
    public static final int RESULT_PULL_1_AND_RESPIN = 0;
    /**
     * Result code that recognizes result as pull 1 pass.
     */
    public static final int RESULT_PULL_1 = 1;
    /**
     * Result code that recognizes result as skip following idea turn.
     */
    public static final int RESULT_SKIP_TURN = 2;
    /**
     * Result code that recognizes result as pull 2 passes.
     */
    public static final int RESULT_PULL_2 = 3;
    /**
     * Result code that reverses turn order if game is more than two players and skips turn if it is two players.
     */
    public static final int RESULT_REVERSE = 4;
    /**
     * Weighted pool of result codes that a spin picks from.
     */
    private final int[] _resultArray = new int[] {0, 1, 4, 1, 2, 1, 3, 1, 1, 2, 1};
    /**
     * Mapping of ranges to results of roulette.
     */
    private final HashMap<Integer, List<Range>> _resultToRangeMapping = new HashMap<>();
    /**
     * Maximum value that can be randomly selected in a positive line.
     */
    private final int MAX_ANGLE = 359;
    /**
     * Degrees of extra full rotations added to actual result rotation in order to give more real animation.
     */
    private final int DUMMY_TURNS = 5400;
    /**
     * Duration of animation in milliseconds.
     */
    private final int ANIMATION_DURATION = 5000;
    /**
     * Factor of deceleration pause animation in order to stop it.
     */
    private final float DECELERATION_FACTOR = 2;
    /**
     * Should button beside game execute the same rotation as arrow part.
     */
    private boolean _rotateButtonWithArrow = true;
    /**
     * Satus is this roulette part busy.
     */
    private boolean _isSpinning = false;
    /**
     * Listener for receiving result of spin and informing of spin start.
     */
    private ResultListener _resultListener;
    /**
     * For generating random values in order to choose result and angle compared to positive line.
     */
    private final Random _randomizer = new Random();
    /**
     * Button that moves with arrow of roulette wheel.
     */
    private ImageButton _button;
    /**
     * Gesture listener that executes fling actions.
     */
    private final RouletteGestureListener _rouletteGestureListener = new RouletteGestureListener(this);
    /**
     * part of roulette wheel that moves completely while animating.
     */
    private LinearLayout _arrowLayout;
    /**
     * action with fling from up to down. Also run when the roulette button is clicked.
     */
    private final Runnable _flingDownAction = new Runnable() {
        @Override
        public void run() {
            // Set before the animation starts so a second click arriving before onAnimationStart
            // fires is already refused by onClick.
            _isSpinning = true;
            // The mirrored angle is used because this fling spins the opposite way from the up
            // fling, so both land on the same segment layout.
            final GeneratedResult generatedResult = generateNegativeRotateAngle();
            int finalRotateAngle = generatedResult.getRotationAngle();
            // 5400 degrees is 15 full turns added before the result angle. For example, a result
            // angle of 239 becomes 5639, which stops at the same place after the extra spins.
            finalRotateAngle += DUMMY_TURNS;

            // Both animations share one target angle so the button and the arrow come to rest at
            // the same orientation.
            final RotateAnimation buttonRotation = new RotateAnimation(_button.getRotationX(), finalRotateAngle,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            buttonRotation.setDuration(ANIMATION_DURATION);
            buttonRotation.setInterpolator(new DecelerateInterpolator(DECELERATION_FACTOR));
            buttonRotation.setFillEnabled(true);
            // Keeps the end rotation visible after the animation finishes. The animation does not
            // change the view's own rotation property.
            buttonRotation.setFillAfter(true);

            RotateAnimation arrowRotation = new RotateAnimation(_arrowLayout.getRotationX(), finalRotateAngle,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            arrowRotation.setDuration(ANIMATION_DURATION);
            arrowRotation.setInterpolator(new DecelerateInterpolator(DECELERATION_FACTOR));
            arrowRotation.setFillEnabled(true);
            arrowRotation.setFillAfter(true);
            arrowRotation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    _isSpinning = true;
                    if (_rotateButtonWithArrow) {
                        // The button animation is started from the arrow's start callback so the
                        // two begin together.
                        _button.startAnimation(buttonRotation);
                    }
                    if (_resultListener != null) {
                        _resultListener.onRouletteSpinStart();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // With a listener set, the spin lock stays held after the result is delivered,
                    // and the listener must call releaseSpinLock. Without one, the lock is
                    // released here.
                    if (_resultListener != null) {
                        _resultListener.onRouletteResult(generatedResult.getResultCode());
                    } else {
                        _isSpinning = false;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            _arrowLayout.startAnimation(arrowRotation);
        }
    };
    /**
     * action with fling from down to up. Rotates the wheel in the opposite direction.
     */
    private final Runnable _flingUpAction = new Runnable() {
        @Override
        public void run() {
            final GeneratedResult generatedResult = generateRotateAngle();
            int finalRotateAngle = generatedResult.getRotationAngle();
            finalRotateAngle += DUMMY_TURNS;

            // Negated so this fling rotates the opposite way from the down fling, using the
            // unmirrored angle.
            final RotateAnimation buttonRotation = new RotateAnimation(_button.getRotationX(), -finalRotateAngle,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            buttonRotation.setDuration(ANIMATION_DURATION);
            buttonRotation.setInterpolator(new DecelerateInterpolator(DECELERATION_FACTOR));
            buttonRotation.setFillEnabled(true);
            buttonRotation.setFillAfter(true);

            RotateAnimation arrowRotation = new RotateAnimation(_arrowLayout.getRotationX(), -finalRotateAngle,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            arrowRotation.setDuration(ANIMATION_DURATION);
            arrowRotation.setInterpolator(new DecelerateInterpolator(DECELERATION_FACTOR));
            arrowRotation.setFillEnabled(true);
            arrowRotation.setFillAfter(true);
            arrowRotation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    _isSpinning = true;
                    if (_rotateButtonWithArrow) {
                        _button.startAnimation(buttonRotation);
                    }
                    if (_resultListener != null) {
                        _resultListener.onRouletteSpinStart();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (_resultListener != null) {
                        _resultListener.onRouletteResult(generatedResult.getResultCode());
                    } else {
                        _isSpinning = false;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            _arrowLayout.startAnimation(arrowRotation);
        }
    };
    /**
     * Reflection image animation of roulette wheel.
     */
    private AnimationDrawable _reflection;
    /**
     * Restarts the reflection animation until the view is detached from its window.
     */
    private final Timer _reflectionTimer = new Timer();

    public RouletteWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeView();
    }

    public RouletteWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView();
    }

    public RouletteWheel(Context context) {
        super(context);
        initializeView();
    }

    @Override
    public void onClick(View v) {
        // A listener must be set before the button is clicked, because it is consulted before
        // anything else. Returning false drops the click.
        if (_resultListener.onClickReceived()) {
            switch (v.getId()) {
                case R.id.ibtn_roulette_button:
                    // Clicks during a spin, or before releaseSpinLock is called, are ignored.
                    if (!_isSpinning) {
                        _flingDownAction.run();
                    }
                    break;
            }
        }
    }

    /**
     * Method for recognizing result of spin and received click event.
     *
     * @param resultListener Listener that satisfies getters.
     */
    public void setOnRouletteResultListener(ResultListener resultListener) {
        _resultListener = resultListener;
    }

    /**
     * @param shouldRotate there is two options there. One is that button beside roulette wheel rotation after arrow
     *                     and other is that it has unmovable looks.
     */
    public void setRotateButtonWithArrow(boolean shouldRotate) {
        this._rotateButtonWithArrow = shouldRotate;
    }

    private void initializeView() {
        // Inflated without a parent and attached later with addView, so the layout becomes a
        // single child of this frame.
        View view = inflate(getContext(), R.layout.layout_roulette, null);
        ImageView baseImage = (ImageView) view.findViewById(R.id.img_roulette_base);
        _arrowLayout = (LinearLayout) view.findViewById(R.id.ll_roulette_arrow_layout);
        ImageView arrow = (ImageView) view.findViewById(R.id.img_roulete_arrow);
        _button = (ImageButton) view.findViewById(R.id.ibtn_roulette_button);

        initializeResultMapping();
        _button.setOnClickListener(this);
        // Flings on the base image start the same spin actions. The down action is also what the
        // button click runs.
        _rouletteGestureListener.setFlingActions(_flingDownAction, _flingUpAction);
        final GestureDetector gestureDetector = new GestureDetector(getContext(), _rouletteGestureListener);

        baseImage.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The result is ignored and true is always returned. This consumes every event, so
                // the detector receives the full stream starting at ACTION_DOWN, which it needs in
                // order to recognise a fling.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        addView(view);

        AnimationDrawable arrowCandles = (AnimationDrawable) ((ImageView) view.findViewById(R.id.img_arrow_top))
                .getDrawable();
        arrowCandles.start();
        arrowCandles = (AnimationDrawable) ((ImageView) view.findViewById(R.id.img_arrow_bottom)).getDrawable();
        arrowCandles.start();

        AnimationDrawable translucid = (AnimationDrawable) ((ImageView) view.findViewById(R.id
                .img_roulette_bulb)).getDrawable();
        translucid.start();

        _reflection = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_design_reflection);
        ((ImageView) view.findViewById(R.id.img_roulette_reflection)).setImageDrawable(_reflection);

        // Created on the constructing thread, so the posted restarts run there rather than on the
        // Timer's background thread.
        final Handler handler = new Handler();
        final TimerTask timertask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _reflection.stop();
                        _reflection.start();
                    }
                });
            }
        };
        // The reflection animation restarts every 5000 ms, beginning 5000 ms after creation, until
        // onDetachedFromWindow cancels the Timer.
        _reflectionTimer.schedule(timertask, ANIMATION_DURATION, ANIMATION_DURATION);
    }

    @Override
    protected void onDetachedFromWindow() {
        _reflectionTimer.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Initialization of results and mapped ranges
     */
    private void initializeResultMapping() {

        // Angles are in degrees from 0 to 359. A range listed more than once is more likely to be
        // chosen for that result. Angles in the gaps, such as 9 to 10 or 31 to 33, are never
        // produced.
        List<Range> ranges = new ArrayList<>();
        ranges.add(new Range(11, 30));
        ranges.add(new Range(214, 233));
        ranges.add(new Range(214, 233));
        ranges.add(new Range(214, 233));
        _resultToRangeMapping.put(RESULT_SKIP_TURN, ranges);

        ranges = new ArrayList<>();
        ranges.add(new Range(34, 97));
        ranges.add(new Range(145, 211));
        // RESULT_PULL_1 covers the wrap around zero through two ranges, 0 to 8 and 305 to 359.
        ranges.add(new Range(0, 8));
        ranges.add(new Range(305, 359));
        _resultToRangeMapping.put(RESULT_PULL_1, ranges);

        ranges = new ArrayList<>();
        ranges.add(new Range(100, 142));
        _resultToRangeMapping.put(RESULT_PULL_1_AND_RESPIN, ranges);

        ranges = new ArrayList<>();
        ranges.add(new Range(237, 279));
        _resultToRangeMapping.put(RESULT_PULL_2, ranges);

        ranges = new ArrayList<>();
        ranges.add(new Range(282, 302));
        ranges.add(new Range(282, 302));
        _resultToRangeMapping.put(RESULT_REVERSE, ranges);
    }

    /**
     * Method that returns role of roulette in enabled gesture or clicks.
     *
     * @return true if roulette wheel is currently spinning and there can't be clicks or fling gesture, otherwise
     * returns false.
     */
    public boolean isSpinning() {
        return _isSpinning;
    }

    /**
     * Method for release lock for clicks. Call it after you are finished with everything in _resultListener for spin.
     */
    public void releaseSpinLock() {
        // Must be called by the listener after handling onRouletteResult. Otherwise the wheel
        // stays locked against clicks.
        this._isSpinning = false;
    }

    /**
     * Method for getting result and angle in positive turn.
     *
     * @return generated result with an angle from 0 to 359 taken from a range mapped to the result.
     */
    private GeneratedResult generateRotateAngle() {
        // The result code is chosen first, and its angle is then drawn from one of the ranges
        // mapped to that code. Repeating a code in _resultArray makes it more likely to be chosen.
        int resultCode = _resultArray[(_randomizer.nextInt(_resultArray.length))];
        Log.d("MINE", "generateRotateAngle resultCode: " + resultCode);
        // A code with a single range always uses index 0.
        int index = (_resultToRangeMapping.get(resultCode).size() > 1) ? _randomizer.nextInt(
                _resultToRangeMapping.get(resultCode).size()) : 0;
        Range range = _resultToRangeMapping.get(resultCode).get(index);
        // The bound is inclusive at both ends. For the range 100 to 142, nextInt(43) gives 0 to
        // 42, which is then shifted to 100 to 142.
        int angle = _randomizer.nextInt(range.getMaximum() - range.getMinimum() + 1) + range.getMinimum();
        return new GeneratedResult(resultCode, angle);
    }

    /**
     * Method for getting result and angle in opposite turn.
     *
     * @return generated result with the angle mirrored against MAX_ANGLE, still from 0 to 359.
     */
    private GeneratedResult generateNegativeRotateAngle() {
        int resultCode = _resultArray[(_randomizer.nextInt(_resultArray.length))];
        Log.d("MINE", "generateNegativeRotateAngle resultCode: " + resultCode);
        int index = (_resultToRangeMapping.get(resultCode).size() > 1) ? _randomizer.nextInt(_resultToRangeMapping
                .get(resultCode).size()) : 0;
        Range range = _resultToRangeMapping.get(resultCode).get(index);
        int angle = _randomizer.nextInt(range.getMaximum() - range.getMinimum() + 1) + range.getMinimum();
        // Mirrored against 359. For example, an angle of 120 becomes 239, and the range 100 to 142
        // maps to 217 to 259.
        return new GeneratedResult(resultCode, MAX_ANGLE - angle);
    }

    private int randomBetweenTwoNumber(int i1, int i2) {
        // Returns i2 unless the random value exceeds the limit.
        int result = i2;
        int limit = 5;
        int random = (int) (Math.random() * 5);
        if (random > limit) {
            result = i1;
        }
        return result;
    }

    /**
     * Listener with user call backs that reply on result and spin start and click possibility.
     */
    public interface ResultListener {

        /**
         * Called with the result code when the spin animation ends.
         *
         * @param resultCode One of the RESULT_ constants.
         */
        void onRouletteResult(int resultCode);

        /**
         * Called when visual representation of spin has been started.
         */
        void onRouletteSpinStart();

        /**
         * Method is called to give user a possibility to stop any click receiving anywhere in application.
         *
         * @return true if application will recognize click as one and further operation will be gone to click
         * listener, false if click will be dropped and hence no further operation will be taken place.
         */
        boolean onClickReceived();
    }

    /**
     * Container class for holding result and angle.
     */
    private class GeneratedResult {

        private int resultCode;
        private int rotationAngle;

        private GeneratedResult() {
        }

        public GeneratedResult(int resultCode, int rotationAngle) {
            this.resultCode = resultCode;
            this.rotationAngle = rotationAngle;
        }

        public int getResultCode() {
            return resultCode;
        }

        public int getRotationAngle() {
            return rotationAngle;
        }
    }

    /**
     * Class that holds range with minimum and maximum value. Range is inclusive as rotation angle can be chosen from
     * minimum and maximum.
     */
    private class Range {

        private int minimum;
        private int maximum;

        private Range() {
        }

        public Range(int minimum, int maximum) {
            this.minimum = minimum;
            this.maximum = maximum;
        }

        public int getMinimum() {
            return minimum;
        }

        public int getMaximum() {
            return maximum;
        }
    }
}
