// Stand-in for the ads SDK's internal error reporter (not served by any registry): it logs the
// report.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

public final class Vo {
    private static final Vo INSTANCE = new Vo();

    public static Vo c(Context context) {
        return INSTANCE;
    }

    public void b(Throwable error, String tag) {
        Log.w(tag, "ad load failed", error);
    }
}
