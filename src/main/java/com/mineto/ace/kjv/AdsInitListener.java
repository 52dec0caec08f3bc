/*
 * Loads the welcome screen's banner on the UI thread when ad SDK initialisation completes, but
 * only if the banner container has already had its first layout; otherwise the screen's own layout
 * listener handles the load.
 */
package com.mineto.ace.kjv;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

class AdsInitListener implements OnInitializationCompleteListener {
    final ActivityWelcome welcome;

    AdsInitListener(ActivityWelcome welcome) {
        this.welcome = welcome;
    }

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
        // Load an ad.
        if (welcome.layoutReady.get()) {
            welcome.runOnUiThread(() -> welcome.loadBanner());
        }
    }
}
