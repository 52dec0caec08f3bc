/*
 * Edits a text-to-speech pitch held in a TTSPitchPreference with a seek bar in steps of 0.1 and a
 * label showing the value. onBindDialogView turns the stored pitch into progress, and
 * onProgressChanged turns user moves back into pitch. onDialogClosed saves the pitch on a positive
 * result if the change listener accepts it.
 */
package app.settings.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.settings.xnew.TTSPitchPreference;

public class TtsPitchFragment
    extends PreferenceDialogFragmentCompat
    implements SeekBar.OnSeekBarChangeListener
{
    public TtsPitchFragment() {}

    public static TtsPitchFragment newInstance(String key) {
        TtsPitchFragment fragment = new TtsPitchFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    private float pitch;
    private SeekBar pitchSeekBar;
    private TextView pitchLabel;

    @Override
    protected void onBindDialogView(View value) {
        super.onBindDialogView(value);

        TTSPitchPreference pref = (TTSPitchPreference) getPreference();
        pitch = pref.getPitch();

        pitchSeekBar = value.findViewById(R.id.dialog_seekbar);
        pitchLabel = value.findViewById(R.id.pitch_label);

        // With a maximum of 20 and steps of one tenth, the bar covers pitch 0.0 to 2.0.
        pitchSeekBar.setMax(20);
        // The cast truncates: a pitch of 1.25 gives progress 12, while pitch stays 1.25 until the
        // user moves the bar.
        pitchSeekBar.setProgress((int)(pitch * 10));
        pitchSeekBar.setOnSeekBarChangeListener(this);
        // String.format uses the default locale, so the decimal separator follows the device's
        // language.
        pitchLabel.setText(String.format("%.1f", pitch));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            TTSPitchPreference pref = (TTSPitchPreference) getPreference();
            // A veto from the change listener keeps the old pitch.
            if (pref.callChangeListener(pitch)) {
                pref.setPitch(pitch);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Progress 15 gives pitch 1.5; progress 0 gives 0.0, which nothing here excludes.
            pitch = progress / 10.0f;
            pitchLabel.setText(String.format("%.1f", pitch));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
