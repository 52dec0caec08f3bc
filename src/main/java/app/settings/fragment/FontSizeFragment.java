/*
 * Edits the text size held in a FontSizePreference using one seek bar and a preview line shown at
 * the chosen size. Sizes 10 to 100 sit on bar positions 0 to 90. showPreview updates both the
 * preview and fontSize, and onDialogClosed saves fontSize on a positive result when the change
 * listener allows it.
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
import com.mineto.ace.kjv.settings.xnew.FontSizePreference;

public class FontSizeFragment
    extends PreferenceDialogFragmentCompat
{
    public FontSizeFragment() {}

    public static FontSizeFragment newInstance(String key) {
        FontSizeFragment fragment = new FontSizeFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    private int fontSize;
    private SeekBar sizeSeekBar;
    private TextView previewText;

    /**
     * setTextSize(float) uses sp units; storing size here keeps fontSize equal to whatever the
     * preview last showed.
     */
    private void showPreview(int size) {
        previewText.setTextSize(size);
        previewText.setText("Preview Text (Size: " + size + ")");
        fontSize = size;
    }

    @Override
    protected void onBindDialogView(View fontSizePreference) {
        sizeSeekBar = fontSizePreference.findViewById(R.id.seek_bar);
        previewText = fontSizePreference.findViewById(R.id.preview_text);
        fontSize = ((FontSizePreference)getPreference()).getFontSize();
        sizeSeekBar.setMax(90);
        // Offset of 10: a stored size of 24 gives progress 14. Out-of-range sizes leave the thumb
        // clamped at an end while fontSize keeps the stored number.
        sizeSeekBar.setProgress(fontSize - 10);
        showPreview(fontSize);
        // The listener is attached only after the initial progress is set, so that setup step does
        // not call showPreview a second time.
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Any change, whether from the user or from code, is turned back into a size:
                // progress 0 gives 10, progress 90 gives 100.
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
            FontSizePreference pref = (FontSizePreference)getPreference();
            // If the change listener returns false, the stored size stays as it was.
            if (pref.callChangeListener(fontSize)) {
                pref.setFontSize(fontSize);
            }
        }
    }
}
