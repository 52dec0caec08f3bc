/*
 * Lets the user set two percentages, background darkness and text brightness, with two seek bars
 * and a live preview, and saves both to a BackgroundDarknessPreference. onBindDialogView loads
 * both values, looks up the views, sets both bars to a 0 to 100 range and registers this fragment
 * as the listener for both. onProgressChanged tells the bars apart by view id, updates the
 * matching field and label, and redraws the preview through updatePreview. onDialogClosed writes
 * both values together, and only on a positive result.
 */
package app.settings.fragment;

import app.bible.LabelUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.settings.xnew.BackgroundDarknessPreference;

public class BackgroundDarknessFragment
    extends PreferenceDialogFragmentCompat
    implements SeekBar.OnSeekBarChangeListener
{
    /**
     * Public no-argument constructor, which the fragment framework needs to re-create the
     * fragment; the key travels in the arguments set by newInstance.
     */
    public BackgroundDarknessFragment() {}

    public static BackgroundDarknessFragment newInstance(String key) {
        BackgroundDarknessFragment fragment = new BackgroundDarknessFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    private int darkness;
    private int textBrightness;
    private SeekBar darknessSeekBar;
    private SeekBar textBrightnessSeekBar;
    private TextView darknessLabel;
    private TextView textBrightnessLabel;
    private TextView previewView;

    /**
     * Turns the two percentages into colors through the LabelUtils helpers, the inverted one for
     * darkness and the plain one for brightness, and applies them to the preview; the views must
     * already be found by onBindDialogView.
     */
    private void updatePreview() {
        int bgColor = LabelUtils.invertedGrayFromPercent(darkness);
        int textColor = LabelUtils.grayFromPercent(textBrightness);

        previewView.setBackgroundColor(bgColor);
        previewView.setTextColor(textColor);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        BackgroundDarknessPreference pref = (BackgroundDarknessPreference) getPreference();
        darkness = pref.getDarkness();
        textBrightness = pref.getBrightness();

        darknessSeekBar = view.findViewById(R.id.dialog_seekbar);
        textBrightnessSeekBar = view.findViewById(R.id.text_brightness_seekbar);
        darknessLabel = view.findViewById(R.id.darkness_label);
        textBrightnessLabel = view.findViewById(R.id.text_brightness_label);
        previewView = view.findViewById(R.id.background_darkness_preview);

        // A maximum of 100 makes progress equal to the percent, so it is stored without scaling.
        darknessSeekBar.setMax(100);
        darknessSeekBar.setProgress(darkness);
        darknessSeekBar.setOnSeekBarChangeListener(this);

        textBrightnessSeekBar.setMax(100);
        textBrightnessSeekBar.setProgress(textBrightness);
        textBrightnessSeekBar.setOnSeekBarChangeListener(this);

        darknessLabel.setText("Darkness " + darkness + "%");
        textBrightnessLabel.setText("Text Brightness " + textBrightness + "%");

        updatePreview();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Both values are saved together, without asking a change listener first.
            BackgroundDarknessPreference pref = (BackgroundDarknessPreference) getPreference();
            pref.setDarkness(darkness);
            pref.setBrightness(textBrightness);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the fields; progress set from code is ignored here.
        if (fromUser) {
            // Both bars share this listener, so the view id decides which value changes; the two
            // bars must have different ids.
            if (darknessSeekBar.getId() == seekBar.getId()) {
                darkness = progress;
                darknessLabel.setText("Darkness " + progress + "%");
            } else if (textBrightnessSeekBar.getId() == seekBar.getId()) {
                textBrightness = progress;
                textBrightnessLabel.setText("Text Brightness " + progress + "%");
            }
            updatePreview();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Redraws once more when a drag ends, using the values the drag already set.
        updatePreview();
    }
}
