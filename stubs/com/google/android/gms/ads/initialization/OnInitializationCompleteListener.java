// Stand-in for the ads SDK's initialisation listener (not served by any registry).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
