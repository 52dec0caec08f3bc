// Stand-in for the ads SDK's internal ad loader Iq (not served by any registry): it loads no ad and
// fetches nothing; as the real loader, it refuses a load without an ad unit.
package com.google.android.gms.internal.ads;

import android.content.Context;
import com.google.android.gms.ads.AdLoadCallback;

public final class Iq {
    private final String adUnitId;

    public Iq(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void d(Object request, AdLoadCallback callback) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            throw new IllegalStateException("The ad unit ID must be set");
        }
    }
}
