/*
 * Produces bitmaps of an exact requested size from a drawable resource or a content Uri, falling
 * back to a solid black bitmap of that size when the source is missing or unreadable. Uri images
 * are decoded in two passes, first for bounds only and then with a power-of-two subsample, and the
 * result is stretched to the target size whatever its aspect ratio. Resources go through
 * drawableToBitmap, which copies bitmap drawables and rasterizes any other drawable before
 * scaling.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.InputStream;

public class BitmapLoader {
    private final Context context;

    public BitmapLoader(Context context) {
        this.context = context;
    }

    /**
     * A resource id that resolves to no drawable gives a black fill instead of null.
     */
    public Bitmap loadResourceBitmap(int resourceId, int targetWidth, int targetHeight) {
        Drawable drawable = ContextCompat.getDrawable(context, resourceId);
        return drawable == null ?
            createSolidBitmap(targetWidth, targetHeight, Color.BLACK) :
            drawableToBitmap(drawable, targetWidth, targetHeight);

    }

    public Bitmap loadUriBitmap(Uri uri, int targetWidth, int targetHeight) {
        try {
            InputStream input = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            input.close();

            int sampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;

            // A fresh stream is needed because the bounds pass has already read through the
            // previous one.
            input = context.getContentResolver().openInputStream(uri);
            Bitmap loadedBitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();

            // The image is stretched, so it distorts when the source aspect ratio differs from the
            // target's.
            return Bitmap.createScaledBitmap(loadedBitmap, targetWidth, targetHeight, true);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in opening, decoding or scaling, including a null stream or a null
            // decoded bitmap, ends here and returns a black bitmap instead of throwing.
            return createSolidBitmap(targetWidth, targetHeight, Color.BLACK);
        }
    }

    /**
     * Doubles the sample size while both halved dimensions divided by it still reach the target,
     * so the decoded image stays at least as large as requested on each side. Example: 4000x3000
     * for 1000x750 gives halves 2000x1500; sizes 1 and 2 pass, 4 fails on 375 < 750, so 4 is
     * returned. An image no larger than the target keeps 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight &&
                    (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public Bitmap createSolidBitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        return bitmap;
    }

    /**
     * Bitmap drawables are copied to a mutable ARGB_8888 bitmap and scaled directly. Other
     * drawables are drawn at their intrinsic size, or at the target size when the intrinsic size
     * is not positive, as for a color drawable reporting -1, or at 100 px when both are
     * non-positive, and are then scaled to the target only if that size differs.
     */
    private Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) {
                Bitmap copied = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                return Bitmap.createScaledBitmap(copied, width, height, true);
            }
        }

        int drawableWidth = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int drawableHeight = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;

        int safeWidth = drawableWidth > 0 ? drawableWidth : width > 0 ? width : 100;
        int safeHeight = drawableHeight > 0 ? drawableHeight : height > 0 ? height : 100;

        Log.d("VerseImageActivity", "drawableToBitmap size: " + safeWidth + "x" + safeHeight);

        Bitmap bitmap = Bitmap.createBitmap(safeWidth, safeHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Drawables start with empty bounds, so without this nothing would be drawn.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        if (safeWidth != width || safeHeight != height) {
            Log.d("VerseImageActivity", "drawableToBitmap size: " + safeWidth + "x" + safeHeight);
            Log.d("VerseImageActivity", "Scaling drawable bitmap to: " + width + "x" + height);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // createScaledBitmap may return the same object when no resize is needed; recycling it
            // then would destroy the result.
            if (scaledBitmap != bitmap) {
                bitmap.recycle();
            }
            return scaledBitmap;
        }

        return bitmap;
    }
}
