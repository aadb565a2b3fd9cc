package galrolor.renlalor.renlalor.gesture;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns the touches it is fed into swipes, taps, double taps and long presses (one or two fingers)
 * for a SimpleGestureListener.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

    /**
     * onTwoFingersLongPress always runs on the main thread, from the handler. The other callbacks
     * run on whatever thread feeds onTouchEvent.
     */
    public interface SimpleGestureListener {
        void onSwipe(int direction);

        void onDoubleTap();

        void onTap(float x);

        void onLongPress();

        void onTwoFingersLongPress();
    }

    /**
     * Direction codes passed to onSwipe. None of them is 0.
     */
    public static final int SWIPE_UP = 1;
    public static final int SWIPE_DOWN = 2;
    public static final int SWIPE_LEFT = 3;
    public static final int SWIPE_RIGHT = 4;

    // A fling shorter than this, in dp, is not a swipe.
    private static final int SWIPE_MIN_DISTANCE_DP = 40;

    private final SimpleGestureListener listener;
    private final GestureDetector detector;
    /**
     * Uses the main looper so the two-finger runnable runs on the UI thread, and so
     * removeCallbacks can cancel it before it fires.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int swipeMinDistance;
    private final int minFlingVelocity;
    private final int touchSlop;

    /**
     * Midpoint of the two fingers at ACTION_POINTER_DOWN, in pixels. Each move is measured against
     * it.
     */
    private float twoFingersStartX;
    private float twoFingersStartY;

    private final Runnable twoFingersLongPress = new Runnable() {
        @Override
        public void run() {
            listener.onTwoFingersLongPress();
        }
    };

    public SimpleGestureFilter(Activity activity, SimpleGestureListener listener) {
        this.listener = listener;
        this.detector = new GestureDetector(activity, this);

        ViewConfiguration configuration = ViewConfiguration.get(activity);
        // For example, 40 dp at density 3 gives 120 px, truncated toward zero.
        this.swipeMinDistance = (int) (SWIPE_MIN_DISTANCE_DP * activity.getResources().getDisplayMetrics().density);
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        this.touchSlop = configuration.getScaledTouchSlop();
    }

    /**
     * The two-finger tracking never consumes an event by itself. The result is whatever the
     * detector returns.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // The two-finger long press fires if exactly two fingers stay down and still for the
                // long press delay.
                handler.removeCallbacks(twoFingersLongPress);
                if (event.getPointerCount() == 2) {
                    twoFingersStartX = middleX(event);
                    twoFingersStartY = middleY(event);
                    // The same delay as the detector's one-finger long press.
                    handler.postDelayed(twoFingersLongPress, ViewConfiguration.getLongPressTimeout());
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // A third finger already cancelled at POINTER_DOWN and nothing re-arms the
                // runnable here. With two fingers, only drifting past the slop on either axis
                // cancels it.
                if (event.getPointerCount() == 2
                        && (Math.abs(middleX(event) - twoFingersStartX) > touchSlop
                        || Math.abs(middleY(event) - twoFingersStartY) > touchSlop)) {
                    handler.removeCallbacks(twoFingersLongPress);
                }
                break;

            // Lifting any finger cancels. If three fingers were down and one lifts, the long press
            // stays cancelled even though two remain.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(twoFingersLongPress);
                break;
        }

        return detector.onTouchEvent(event);
    }

    /**
     * Needs at least two pointers. Callers check getPointerCount() == 2 first.
     */
    private float middleX(MotionEvent event) {
        return (event.getX(0) + event.getX(1)) / 2;
    }

    private float middleY(MotionEvent event) {
        return (event.getY(0) + event.getY(1)) / 2;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true is what makes the detector report the rest of the gesture.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The detector can pass a null start event when it did not see the down. The fling is then
        // left unconsumed.
        if (e1 == null || e2 == null) {
            return false;
        }

        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();

        // The larger movement decides between a horizontal and a vertical swipe; moving the finger
        // to the left is SWIPE_LEFT.
        if (Math.abs(dx) > Math.abs(dy)) {
            // Both the distance and the speed along the chosen axis must pass. Equal |dx| and |dy|
            // count as vertical.
            if (Math.abs(dx) < swipeMinDistance || Math.abs(velocityX) < minFlingVelocity) {
                return false;
            }
            listener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
        }
        else {
            if (Math.abs(dy) < swipeMinDistance || Math.abs(velocityY) < minFlingVelocity) {
                return false;
            }
            listener.onSwipe(dy < 0 ? SWIPE_UP : SWIPE_DOWN);
        }

        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Confirmed only once no second tap follows, so a double tap does not also count as a tap.
        listener.onTap(e.getX());
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        listener.onDoubleTap();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        listener.onLongPress();
    }
}
