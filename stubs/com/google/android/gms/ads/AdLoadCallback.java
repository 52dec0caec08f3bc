// Stand-in for the ads SDK's AdLoadCallback (not served by any registry).
package com.google.android.gms.ads;

/**
 * This stub lacks onAdLoaded and onAdFailedToLoad, which the SDK's class has.
 */
public abstract class AdLoadCallback<T> {
    public AdLoadCallback() {
    }
}
