package quasavan.com.wethead.implementations.roulette;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Runs the roulette wheel's fling actions: a fling downwards runs the down action, one upwards the up action, and
 * neither while the wheel is spinning.
 */
public class RouletteGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final RouletteWheel _rouletteWheel;
    private Runnable _flingDownAction;
    private Runnable _flingUpAction;

    public RouletteGestureListener(RouletteWheel rouletteWheel) {
        _rouletteWheel = rouletteWheel;
    }

    public void setFlingActions(Runnable flingDownAction, Runnable flingUpAction) {
        _flingDownAction = flingDownAction;
        _flingUpAction = flingUpAction;
    }

    /**
     * Takes the gesture from its start, or the detector reports no fling.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (_rouletteWheel.isSpinning()) {
            return false;
        }
        if (velocityY > 0) {
            _flingDownAction.run();
        } else if (velocityY < 0) {
            _flingUpAction.run();
        }
        return velocityY != 0;
    }
}
