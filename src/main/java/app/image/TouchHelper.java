/*
 * Turns two-finger pinch gestures on a view into zoom callbacks on the owning activity. It tracks
 * how many pointers are down and the last distance between the first two. On each move that
 * changes that distance by more than 5 px, it reports the ratio of new to previous distance
 * through beginZoom and makes the new distance the baseline. endZoom is sent when the gesture ends
 * or is cancelled, and the listener never consumes events, so the view still receives them.
 */
package app.image;

import app.bible.ZoomableActivity;

import android.view.MotionEvent;
import android.view.View;

public final class TouchHelper implements View.OnTouchListener {
    private final ZoomableActivity zoomListener;
    /**
     * Read once at construction; later changes on the activity do not affect this listener.
     */
    private final boolean zoomEnabled;
    /**
     * Baseline distance in px between pointers 0 and 1, measured again each time another finger
     * goes down.
     */
    float previousDistance;
    private int pointerCount = 0;

    public TouchHelper(ZoomableActivity zoomListener) {
        this.zoomListener = zoomListener;
        this.zoomEnabled = zoomListener.zoomEnabled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (this.zoomEnabled) {
            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    pointerCount = 1;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // The event already includes the new finger, so this measures pointers 0 and 1
                    // as the fresh baseline.
                    previousDistance = pinchDistance(event);
                    pointerCount++;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (pointerCount >= 2) {
                        float newDistance = pinchDistance(event);
                        // Example: with a baseline of 200, a new distance of 210 reports 1.05 and
                        // becomes the baseline, while a change of 5 or less is ignored so jitter
                        // does not zoom. At most one of the two checks fires, because after the
                        // first one the baseline equals newDistance.
                        if (newDistance > previousDistance + 5f) {
                            this.zoomListener.beginZoom(newDistance / previousDistance);
                            previousDistance = newDistance;
                        }
                        if (newDistance < previousDistance - 5f) {
                            this.zoomListener.beginZoom(newDistance / previousDistance);
                            previousDistance = newDistance;
                        }
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    pointerCount--;
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // endZoom fires when the last finger lifts or the gesture is cancelled, even
                    // if no pinch happened.
                    this.zoomListener.endZoom();
                    pointerCount = 0;
                    break;
            }
        }

        return false;
    }

    /**
     * With fewer than two pointers, getX(1) throws IllegalArgumentException and the distance falls
     * back to 0.
     */
    private float pinchDistance(MotionEvent event) {
        float distance;
        try {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            distance = (float) Math.sqrt(x * x + y * y);
        } catch (IllegalArgumentException e) {
            distance = 0f;
        }

        return distance;
    }

}
