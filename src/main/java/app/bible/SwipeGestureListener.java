/*
 * Turns mostly horizontal flings into onSwipeLeft or onSwipeRight on the activity. A vertical
 * drift over 60 pixels rejects the fling. A swipe needs more than 120 pixels of horizontal travel
 * and a horizontal speed above 200 pixels per second. Exceptions, such as a null start event, are
 * swallowed, and false is returned in every case.
 */
package app.bible;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final ZoomableActivity activity;

    public SwipeGestureListener(ZoomableActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // For example, a fling from x 400 to 250 with 30 pixels of drift and a speed of 500
            // counts as a left swipe.
            if (Math.abs(e1.getY() - e2.getY()) > 60) {
                return false;
            }

            // right to left swipe
            if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                activity.onSwipeLeft();
            }
            // left to right swipe
            else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                activity.onSwipeRight();
            }
        } catch (Exception e) {
        }
        return false;
    }
}
