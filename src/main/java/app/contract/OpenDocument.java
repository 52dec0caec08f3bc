package app.contract;

import android.app.Activity;
import android.content.Context;
import androidx.activity.result.contract.ActivityResultContract;
import android.content.Intent;
import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

public class OpenDocument extends ActivityResultContract<String[], android.net.Uri> {

    /**
     * Both parameters are null-checked first; the intent carries the allowed types only as the
     * extra array, never as its single type.
     */
    public Intent buildIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .putExtra(Intent.EXTRA_MIME_TYPES, input)
                .setType("*/*");
    }

    @Override
    public final Uri parseResult(int resultCode, Intent intent) {
        // Any code but RESULT_OK drops the intent, so the result is null.
        if (resultCode != Activity.RESULT_OK) {
            intent = null;
        }
        return intent == null ? null : intent.getData();
    }

    @Override
    public ActivityResultContract.SynchronousResult getSynchronousResult(Context context, String[] input) {
        return synchronousResult(context, input);
    }

    /**
     * A null result means there is no immediate answer, so the launcher starts the picker on every
     * call, even for an empty type array.
     */
    public final ActivityResultContract.SynchronousResult synchronousResult(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return null;
    }

    @Override
    public Intent createIntent(Context context, String[] input) {
        return buildIntent(context, input);
    }
}
