// Stand-in for the ads SDK's internal ad loader yq (not served by any registry): it loads no ad and
// fetches nothing.
package com.google.android.gms.internal.ads;

import android.content.Context;
import com.google.android.gms.ads.AdLoadCallback;

public final class yq {
    public yq(Context context, String adUnitId) {
    }

    public void d(Object request, AdLoadCallback callback) {
    }
}
