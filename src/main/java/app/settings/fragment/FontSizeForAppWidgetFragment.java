/*
 * Lets the user pick a text size for a FontSizeForAppWidgetPreference with one seek bar and a
 * preview line drawn at that size. The bar maps progress 0 to 90 onto sizes 10 to 100. showPreview
 * both redraws the preview and records the size in fontSize, so the field holds the last size
 * shown. The size is saved in onDialogClosed on a positive result, and only if the change listener
 * accepts it.
 */
package app.settings.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.settings.xnew.FontSizeForAppWidgetPreference;

public class FontSizeForAppWidgetFragment
    extends PreferenceDialogFragmentCompat
{
    public FontSizeForAppWidgetFragment() {}

    public static FontSizeForAppWidgetFragment newInstance(String key) {
        FontSizeForAppWidgetFragment fragment = new FontSizeForAppWidgetFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    private int fontSize;
    private SeekBar sizeSeekBar;
    private TextView previewText;

    /**
     * TextView.setTextSize(float) takes scaled pixels, so the preview draws the size in sp.
     */
    private void showPreview(int size) {
        previewText.setTextSize(size);
        previewText.setText("Preview Text (Size: " + size + ")");
        fontSize = size;
    }

    @Override
    protected void onBindDialogView(View value) {
        sizeSeekBar = value.findViewById(R.id.seek_bar);
        previewText = value.findViewById(R.id.preview_text);
        fontSize = ((FontSizeForAppWidgetPreference)getPreference()).getFontSize();
        sizeSeekBar.setMax(90);
        // Progress is size minus 10, so a stored 18 puts the thumb at 8. SeekBar clamps values
        // outside 0 to 90, while fontSize keeps the stored value until the bar moves.
        sizeSeekBar.setProgress(fontSize - 10);
        showPreview(fontSize);
        // Registered after setProgress, so placing the thumb at its start position fires no
        // callback.
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every change, from code or user: progress 30 shows and records size 40.
                showPreview(progress + 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    @Override
    protected View onCreateDialogView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.pref_dialog_font_size, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            FontSizeForAppWidgetPreference pref = (FontSizeForAppWidgetPreference)getPreference();
            // A veto from the change listener keeps the old size.
            if (pref.callChangeListener(fontSize)) {
                pref.setFontSize(fontSize);
            }
        }
    }
}
