/*
 * Touch listener that first offers each event to a GestureDetector. When zoom was enabled on the
 * activity at construction, it also counts pointers and tracks the distance between the first two.
 * Whenever that distance moves more than 5 px from the last reported span, it calls beginZoom with
 * the new/old ratio and makes the new span the baseline. Lifting the last finger calls endZoom. It
 * returns false for events the detector leaves unconsumed.
 */
package app.bible;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class PinchZoomListener implements View.OnTouchListener {

  private final ZoomableActivity activity;
  private final GestureDetector gestureDetector;
  private final boolean zoomEnabled;

  private int pointerCount = 0;
  public PinchZoomListener(ZoomableActivity activity, GestureDetector detector) {
    this.activity = activity;
    this.zoomEnabled = activity.zoomEnabled;
    this.gestureDetector = detector;
  }

  float lastSpan;
  /**
   * Gives the straight-line distance between pointers 0 and 1, or 0 when index 1 is missing and
   * the lookup throws.
   */
  private float spanBetweenPointers(MotionEvent event) {
    try {
      float x = event.getX(0) - event.getX(1);
      float y = event.getY(0) - event.getY(1);
      return (float) Math.sqrt(x * x + y * y);
    } catch (IllegalArgumentException exception) {
      return 0;
    }
  }
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (gestureDetector.onTouchEvent(event)) {
      // Consumed by the gesture detector
      return true;
    }
    // Handle pinch-to-zoom if the gesture detector did not consume the event
    if (zoomEnabled) {
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
          pointerCount = 1;
          break;
        case MotionEvent.ACTION_POINTER_UP:
          pointerCount--;
          break;
        case MotionEvent.ACTION_POINTER_DOWN:
          // get the space between the points;
          lastSpan =  spanBetweenPointers(event);
          pointerCount++;
          break;
        case MotionEvent.ACTION_MOVE:
          if (pointerCount >= 2) {
            int scaleFactor = 5;
            float newSpan = spanBetweenPointers(event);
            // With lastSpan 100, a span of 106 beats 105, so beginZoom(1.06) runs and the baseline
            // becomes 106; a span of 103 triggers neither branch. At most one call happens per
            // move.
            if (newSpan > lastSpan + scaleFactor) {
              this.activity.beginZoom(newSpan/lastSpan);
              lastSpan = newSpan;
            }
            if (newSpan < lastSpan - scaleFactor) {
              this.activity.beginZoom(newSpan/lastSpan);
              lastSpan = newSpan;
            }
          }
          break;
        // Resets the count and calls endZoom even when no zoom step ran.
        case MotionEvent.ACTION_UP:
          activity.endZoom();
          pointerCount = 0;
          break;
      }
    }
    return false;

  }
}
