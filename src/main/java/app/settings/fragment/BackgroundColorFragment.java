/*
 * Shows a dialog where the user picks a background color from a fixed set of swatches, with a
 * preview line that is redrawn on each pick. onBindDialogView reads the stored color from the
 * BackgroundColorPreference, paints the preview and attaches a click listener to each of twelve
 * swatch views. A click only changes selectedColor and the preview. The preference is written in
 * onDialogClosed, and only on a positive result, so cancelling discards any pick.
 */
package app.settings.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.settings.xnew.BackgroundColorPreference;

public class BackgroundColorFragment extends PreferenceDialogFragmentCompat {
    /**
     * Color shown in the preview; it starts as the stored color and is replaced on each swatch
     * click.
     */
    private int selectedColor;

    /**
     * Stores the preference key under "key", the argument name PreferenceDialogFragmentCompat
     * reads to find its preference, so getPreference() works in the other methods.
     */
    public static BackgroundColorFragment newInstance(String key) {
        BackgroundColorFragment fontSizeFragment = new BackgroundColorFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        fontSizeFragment.setArguments(bundle);
        return fontSizeFragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        this.selectedColor = ((BackgroundColorPreference) getPreference()).getColor();
        TextView textView = view.findViewById(R.id.background_color_preview);
        String charSequence = textView.getText().toString();
        int length = charSequence.length();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(charSequence);
        // Flag 17 is Spanned.SPAN_INCLUSIVE_EXCLUSIVE; the span runs from 0 to the string's
        // length, so the whole preview gets the color.
        spannableStringBuilder.setSpan(new BackgroundColorSpan(this.selectedColor), 0, length, 17);
        textView.setText(spannableStringBuilder);
        bindColorSwatch(view, R.id.bg_black);
        bindColorSwatch(view, R.id.bg_very_dark_gray);
        bindColorSwatch(view, R.id.bg_dark_gray);
        bindColorSwatch(view, R.id.bg_dark_slate);
        bindColorSwatch(view, R.id.bg_dark_steel);
        bindColorSwatch(view, R.id.bg_charcoal);
        bindColorSwatch(view, R.id.bg_sea_green);
        bindColorSwatch(view, R.id.bg_dark_green);
        bindColorSwatch(view, R.id.bg_very_dark_blue);
        bindColorSwatch(view, R.id.bg_deep_maroon);
        bindColorSwatch(view, R.id.bg_deep_brown);
        bindColorSwatch(view, R.id.bg_very_dark_brown);
    }

    private void bindColorSwatch(View root, int id) {
        View swatch = root.findViewById(id);
        swatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag must be a color string that Color.parseColor accepts, such as "#RRGGBB";
                // nothing here sets it, so it comes from the layout.
                String color = swatch.getTag().toString();
                BackgroundColorFragment.this.selectedColor = Color.parseColor(color);
                TextView textView = root.findViewById(R.id.background_color_preview);
                // toString() drops the earlier span, so the preview carries only one background
                // span, for the latest pick.
                CharSequence cs = textView.getText().toString();
                int length = cs.length();
                SpannableStringBuilder span = new SpannableStringBuilder(cs);
                span.setSpan(new BackgroundColorSpan(selectedColor), 0, length, 17);
                textView.setText(span);
            }
        });
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // On a negative result nothing is written, and no change listener is consulted before
        // saving.
        if (positiveResult) {
            ((BackgroundColorPreference) getPreference()).setColor(selectedColor);
        }
    }
}
