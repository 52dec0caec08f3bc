/*
 * Writes a bitmap as a PNG into the shared image collection on a background thread, then opens a
 * share chooser for it on the main thread, or shows a toast when saving fails. A single-thread
 * executor runs saves one at a time in call order, and the main-looper handler brings each outcome
 * back to the UI thread, where the chooser and the toast are shown. shutdown stops the executor
 * from accepting more saves.
 */
package app.image;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageSaver {
    private final Context context;
    /**
     * One worker thread, so concurrent saveAndShare calls run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageSaver(Context context) {
        this.context = context;
    }

    public void saveAndShare(Bitmap bitmap) {
        executor.execute(() -> {
            Uri uri = saveBitmapToGallery(bitmap);
            mainHandler.post(() -> {
                if (uri != null) {
                    shareImage(uri);
                } else {
                    Toast.makeText(context, "Failed to save image", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private Uri saveBitmapToGallery(Bitmap bitmap) {
        try {
            ContentValues values = new ContentValues();

            // The millisecond timestamp gives each save its own display name.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                    "verse_" + System.currentTimeMillis() + ".png");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");

            // RELATIVE_PATH exists only from Android 10 (Q); older versions save to the
            // collection's default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/BibleVerses");
            }

            Uri uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null) {
                boolean saved = false;
                // try-with-resources closes the stream before the finally block checks saved; a
                // compress call that returns false leaves saved false.
                try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
                    saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                } finally {
                    // An image that could not be written leaves no empty entry in the gallery.
                    if (!saved) {
                        context.getContentResolver().delete(uri, null, null);
                    }
                }
                // Null makes saveAndShare show the failure toast; any exception caught below leads
                // to the same result.
                return saved ? uri : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void shareImage(Uri uri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the MediaStore Uri without holding a storage permission of
        // its own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(shareIntent, "Share Verse Image"));
    }

    /**
     * After this, further saveAndShare calls are rejected by the executor, while saves already
     * queued still finish.
     */
    public void shutdown() {
        executor.shutdown();
    }
}
