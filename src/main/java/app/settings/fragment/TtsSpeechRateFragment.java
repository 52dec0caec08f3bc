/*
 * Edits a text-to-speech speech rate held in a TTSSpeechRatePreference using a seek bar that moves
 * in tenths and a label with the current value. Stored rate becomes progress in onBindDialogView,
 * and user moves become rate again in onProgressChanged. onDialogClosed saves the rate on a
 * positive result, subject to the change listener.
 */
package app.settings.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.settings.xnew.TTSSpeechRatePreference;

public class TtsSpeechRateFragment
    extends PreferenceDialogFragmentCompat
    implements SeekBar.OnSeekBarChangeListener
{
    public TtsSpeechRateFragment() {}

    public static TtsSpeechRateFragment newInstance(String key) {
        TtsSpeechRateFragment fragment = new TtsSpeechRateFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rate shown in the label and saved on close; it changes only through user drags.
     */
    private float speechRate;
    private SeekBar rateSeekBar;
    private TextView rateLabel;

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        TTSSpeechRatePreference pref = (TTSSpeechRatePreference) getPreference();
        speechRate = pref.getRate();

        rateSeekBar = view.findViewById(R.id.dialog_seekbar);
        rateLabel = view.findViewById(R.id.speech_rate_label);

        // setMinimumWidth takes pixels, so the content is at least 240 pixels wide whatever the
        // screen density.
        view.setMinimumWidth(240);

        // A maximum of 20 in tenths gives rates from 0.0 to 2.0.
        rateSeekBar.setMax(20);
        // Rate 0.75 times 10 is 7.5, which the cast truncates to progress 7; speechRate keeps 0.75
        // until the bar moves.
        rateSeekBar.setProgress((int)(speechRate * 10));
        rateSeekBar.setOnSeekBarChangeListener(this);
        rateLabel.setText(String.format("%.1f", speechRate));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            TTSSpeechRatePreference pref = (TTSSpeechRatePreference) getPreference();
            // If the change listener refuses the value, the stored rate is left as it was.
            if (pref.callChangeListener(speechRate)) {
                pref.setRate(speechRate);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Progress 12 gives rate 1.2; the label shows one decimal place in the device's
            // locale.
            speechRate = progress / 10.0f;
            rateLabel.setText(String.format("%.1f", speechRate));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
