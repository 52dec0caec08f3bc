/*
 * Draws verse text onto a background bitmap and returns a new bitmap, leaving the input untouched.
 * createVerseImage loads a resource background at the requested size through BitmapLoader, while
 * addVerseText starts from a caller's bitmap. Both end in drawVerseText, which lays out the verse
 * as centered, wrapped white text with a soft dark shadow and adds a fixed footer line near the
 * bottom edge. Sizes are given in dp and sp and converted with the display metrics of the passed
 * context.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

public abstract class VerseImageRenderer {

    /**
     * Falls back to a black background when the resource id has no drawable.
     */
    public static Bitmap createVerseImage(Context context, String verseText, int backgroundResId, int width, int height) {
        BitmapLoader loader = new BitmapLoader(context);
        Bitmap background = loader.loadResourceBitmap(backgroundResId, width, height);
        return drawVerseText(background, verseText, context);
    }

    public static Bitmap addVerseText(Bitmap background, String verseText, Context context) {
        Bitmap scaled = background.copy(Bitmap.Config.ARGB_8888, true);
        return drawVerseText(scaled, verseText, context);
    }

    private static Bitmap drawVerseText(Bitmap bitmap, String verseText, Context context) {
        // Draws on a mutable ARGB_8888 copy because a Canvas needs a mutable bitmap.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);

        int horizontalPadding = dpToPx(context, 32);
        // Text wraps within the width minus 32 dp on each side; at density 2 a 1080 px image loses
        // 128 px, leaving 952 px.
        int textWidth = result.getWidth() - horizontalPadding * 2;

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(spToPx(context, 32));
        textPaint.setShadowLayer(8f, 0f, 0f, Color.parseColor("#66000000"));

        StaticLayout textLayout = StaticLayout.Builder
                .obtain(verseText, 0, verseText.length(), textPaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(0, 1.15f)
                .setIncludePad(false)
                .build();

        int textHeight = textLayout.getHeight();
        // Places the text block 30% of the leftover vertical space down from the top, above the
        // center. Example: a 1920 px image with 400 px of text gives 1520 * 0.3 = 456 px.
        int offsetY = (int) ((result.getHeight() - textHeight) * 0.3f);

        // save and restore undo the translation, so the footer is drawn in untranslated
        // coordinates.
        canvas.save();
        canvas.translate(horizontalPadding, offsetY);
        textLayout.draw(canvas);
        canvas.restore();

        TextPaint authorPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        authorPaint.setColor(Color.WHITE);
        authorPaint.setTextSize(spToPx(context, 16));
        authorPaint.setShadowLayer(4f, 0f, 0f, Color.parseColor("#66000000"));

        int authorPadding = dpToPx(context, 16);
        // The footer's baseline sits 16 dp above the bottom edge, starting at the left text
        // padding; it is one line and is not wrapped.
        canvas.drawText(
                "  Bible KJV( https://play.google.com/store/apps/details?id=com.example.verses )",
                horizontalPadding,
                result.getHeight() - authorPadding,
                authorPaint
        );

        return result;
    }

    /**
     * Rounds dp times density to whole pixels, so 32 dp at density 2.75 gives 88 px.
     */
    private static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Uses scaledDensity, so the text size follows the user's font scale as well as the screen
     * density.
     */
    private static int spToPx(Context context, int sp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(sp * displayMetrics.scaledDensity);
    }
}
