/*
 * Hands a caller-built intent straight to the launcher and wraps whatever comes back without
 * interpreting it. buildIntent returns its input after null checks, and parseResult packs the
 * result code and the possibly null data intent into an ActivityResult. getSynchronousResult is
 * not overridden, so every call launches.
 */
package app.contract;

import android.content.Context;
import androidx.activity.result.contract.ActivityResultContract;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult> {
    public static final Companion companion = new Companion(null);

    @Override
    public Intent createIntent(Context context, Intent input) {
        return buildIntent(context, input);
    }

    public Intent buildIntent(Context context, Intent input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        // Cancelled or failed results are not filtered out; the caller reads the code from the
        // ActivityResult.
        return new ActivityResult(resultCode, intent);
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
