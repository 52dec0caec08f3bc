package com.mineto.ace.kjv.slide;

import android.util.Log;

/**
 * Loads the verses of the current book off the UI thread and then sets up the pager.
 */
class BookLoader implements Runnable {

    final ScreenSlidePagerActivity activity;
    final int[] startPosition;

    BookLoader(ScreenSlidePagerActivity activity, int[] startPosition) {
        this.activity = activity;
        this.startPosition  = startPosition ;
    }

    @Override
    public void run() {
        // Runs on a worker thread; only the verse array is set here. All view work is posted back
        // to the UI thread.
        activity.verses = (String[]) activity.loadVerses(activity.bookKey).toArray(new String[0]);

        activity.runOnUiThread(() -> {
            Log.d("ScreenSlidePagerAct", "onCreate: items length = " + activity.verses.length);
            Log.d("ScreenSlidePagerAct", "onCreate: xsposition[0] = " + startPosition[0]);

            activity.updateTitle();

            // startPosition is 1-based; setupViewPager converts and clamps it.
            activity.setupViewPager(startPosition);
        });
    }
}
