/*
 * Shows one update-news dialog at a time, keeping it in a static field, and records in the
 * preference file when the user has acknowledged it. hasSeenUpdate reads that flag. In non-forced
 * mode the OK button writes the flag on a background AsyncTask, while forced mode leaves the flag
 * unchanged. The dismiss listener clears the static field only for the dialog it belongs to.
 */
package app.bible;

import com.mineto.ace.kjv.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

public abstract class InfoDialogHelper {
    /**
     * Holds the dialog currently shown, or null. Each button and the dismiss listener reset it.
     */
    private static AlertDialog infoDialog;

    public static void dismissInfoDialog() {
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
            infoDialog = null;
        }
    }

    /**
     * False until markUpdateSeen has stored true under this key.
     */
    public static boolean hasSeenUpdate(Activity activity) {
        return activity.getSharedPreferences(activity.getString(R.string.pref_file_name),
                Context.MODE_PRIVATE).getBoolean("update_text_nectarine_23",
                false);
    }

    /**
     * The write runs off the calling thread, and apply queues it without waiting.
     */
    private static void markUpdateSeen(Context appContext) {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... unused) {
                SharedPreferences prefs = appContext.getSharedPreferences(
                        appContext.getString(R.string.pref_file_name),
                        Context.MODE_PRIVATE);
                prefs.edit().putBoolean("update_text_nectarine_23", true).apply();
                return null;
            }
        }.execute();
    }

    public static void showInfoDialog(boolean force, Activity activity) {
        // Any previous dialog is dismissed before the new one is built, so only one shows at a
        // time.
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.update_news_title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(R.string.update_news_text)
                .setCancelable(true);
        if (force) {
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog, int which) {
                            dialog.dismiss();
                            infoDialog = null;
                        }
                    }
            );
        } else {
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog, int which) {
                            markUpdateSeen(activity);
                            dialog.dismiss();
                            infoDialog = null;
                        }
                    }
            );
        }
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The identity check stops a late dismissal of a replaced dialog from clearing the
                // newer one.
                if (infoDialog == dialog) {
                    infoDialog = null;
                }
            }
        });
        infoDialog = builder.show();
    }
}
