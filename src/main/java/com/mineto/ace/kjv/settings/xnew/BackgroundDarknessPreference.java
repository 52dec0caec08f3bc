/*
 * Keeps two grey percentages. Darkness is persisted under this preference's own key, and
 * brightness is written separately under "pref_text_brightness" in the SharedPreferences file
 * named by R.string.app_id. LabelUtils turns darkness into a background color through
 * invertedGrayFromPercent and brightness into a text color through grayFromPercent. Each setter
 * saves its value and, once the summary row is bound, redraws a sample phrase in both colors.
 * onSetInitialValue loads darkness first and brightness second.
 */
package com.mineto.ace.kjv.settings.xnew;

import app.bible.LabelUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import com.mineto.ace.kjv.R;

public class BackgroundDarknessPreference extends DialogPreference {

    /**
     * The defaults 90 and 70 are repeated in the constructor, onGetDefaultValue and
     * onSetInitialValue, so keep them in step.
     */
    private int darkness = 90;
    private int brightness = 70;
    private TextView previewText;

    public BackgroundDarknessPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_seekbar_background_darkness);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        darkness = 90;
        brightness = 70;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // On binding, the whole summary view is colored from the current fields: darkness sets the
        // view background and brightness sets the text color.
        previewText = (TextView) holder.findViewById(android.R.id.summary);
        if (previewText != null) {
            previewText.setMaxLines(1);
            int bg = LabelUtils.invertedGrayFromPercent(darkness);
            int fg = LabelUtils.grayFromPercent(brightness);
            previewText.setTextColor(fg);
            previewText.setBackgroundColor(bg);
        }
    }

    public int getDarkness() { return darkness; }

    public int getBrightness() { return brightness; }

    public void setDarkness(int darkness) {
        // Uses whatever brightness the field holds at this point. During onSetInitialValue that is
        // still 70 from the constructor, until setBrightness runs next.
        this.darkness = darkness;
        persistInt(darkness);
        if (previewText != null) {
            int bg = LabelUtils.invertedGrayFromPercent(darkness);
            int fg = LabelUtils.grayFromPercent(brightness);
            SpannableStringBuilder builder = new SpannableStringBuilder("a lamp unto my feet");
            BackgroundColorSpan bgSpan = new BackgroundColorSpan(bg);
            ForegroundColorSpan fgSpan = new ForegroundColorSpan(fg);
            // Both spans cover offsets 0 to 19, the full 19-character phrase.
            builder.setSpan(bgSpan, 0, 19, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.setSpan(fgSpan, 0, 19, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            previewText.setText(builder);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 90);
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
        Context context = getContext();
        // Brightness does not go through this preference's key. It is stored by hand under its own
        // key, and apply() updates memory at once and writes to disk in the background.
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_id), Context.MODE_PRIVATE);
        prefs.edit().putInt("pref_text_brightness", brightness).apply();
        if (previewText != null) {
            int bg = LabelUtils.invertedGrayFromPercent(darkness);
            int fg = LabelUtils.grayFromPercent(this.brightness);
            SpannableStringBuilder builder = new SpannableStringBuilder("a lamp unto my feet");
            BackgroundColorSpan bgSpan = new BackgroundColorSpan(bg);
            ForegroundColorSpan fgSpan = new ForegroundColorSpan(fg);
            builder.setSpan(bgSpan, 0, 19, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.setSpan(fgSpan, 0, 19, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            previewText.setText(builder);
        }
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Darkness comes first, so its preview is built with the old brightness and then rebuilt
        // by setBrightness. A stored darkness wins over the XML default, with 90 as the final
        // fallback.
        setDarkness(getPersistedInt(defaultValue == null ? 90 : (int) defaultValue));
        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_id), Context.MODE_PRIVATE);
        // Brightness has no XML default; 70 is used when the key is absent.
        setBrightness(prefs.getInt("pref_text_brightness", 70));
    }

}
