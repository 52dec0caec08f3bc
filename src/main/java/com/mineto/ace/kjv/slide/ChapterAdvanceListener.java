/*
 * Continues speech-paced auto-scroll. When speech for one page ends, it waits 1.5 s and checks
 * again that auto-scroll and TTS are both still on. It then turns the pager to the next page,
 * wrapping to the first after the last, and asks the activity to speak it, which creates a new
 * listener for that page. If either flag is off, it only clears pendingTts.
 */
package com.mineto.ace.kjv.slide;

import app.speech.SpeechCallback;

class ChapterAdvanceListener implements SpeechCallback {
    final ScreenSlidePagerActivity activity;
    final int pageIndex;

    ChapterAdvanceListener(ScreenSlidePagerActivity activity, int pageIndex) {
        this.activity = activity;
        this.pageIndex = pageIndex;
    }

    @Override
    public void onComplete() {
        if (this.activity.autoScrolling && this.activity.ttsEnabled) {
            this.activity.handler.postDelayed(() -> {
                // Checked again after the delay because the user may have stopped auto-scroll or
                // TTS during the 1.5 s wait.
                if (this.activity.autoScrolling && this.activity.ttsEnabled) {
                    int count = this.activity.viewPager.getAdapter() != null
                            ? this.activity.viewPager.getAdapter().getCount()
                            : 0;
                    int next = 0;
                    if (count > 0) {
                        int nextVerse = pageIndex + 1;
                        // Example: with 25 pages, pageIndex 23 moves to 24 and pageIndex 24 wraps
                        // to 0.
                        next = (nextVerse < count) ? nextVerse : 0;
                    }

                    this.activity.viewPager.setCurrentItem(next, true);
                    this.activity.speakCurrentPage();
                } else {
                    this.activity.pendingTts = false;
                }
            }, 1500);
        }
        // If not continuing, ensure pendingTts is false
        else {
            this.activity.pendingTts = false;
        }
    }
}
