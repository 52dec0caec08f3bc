/*
 * Shows a single-choice list of font family names with a preview text whose typeface follows the
 * current choice, and saves the chosen name to a FontFamilyPreference. onCreateDialogView inflates
 * the layout, and onBindDialogView fills the list, checks the stored family and previews it. A
 * click listener keeps selectedFamily and the preview in step. applyTypeface maps a name to a
 * Typeface, loading bundled fonts through loadFontOrFallback so that a font that fails to load
 * gives a generic family. The name is saved on a positive result only if the change listener
 * accepts it, and onCreateDialog relabels the positive button.
 */
package app.settings.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.settings.xnew.FontFamilyPreference;

public class FontFamilyFragment extends PreferenceDialogFragmentCompat {

    /**
     * Family name chosen in the list; it starts as the stored value and can be null if the
     * preference holds none.
     */
    private String selectedFamily;

    public static FontFamilyFragment newInstance(String key) {
        FontFamilyFragment fontSizeFragment = new FontFamilyFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        fontSizeFragment.setArguments(bundle);
        return fontSizeFragment;
    }

    /**
     * Returns fallback when there is no context, when ResourcesCompat.getFont returns null or when
     * loading throws, so callers always get a Typeface.
     */
    private Typeface loadFontOrFallback(Context context, int resId, Typeface fallback) {
        if (context == null) return fallback;
        try {
            Typeface t = ResourcesCompat.getFont(context, resId);
            return t != null ? t : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    private void applyTypeface(TextView previewView, String family) {
        Context ctx = getContext();
        Typeface tf;

        // A null name gives the platform default; any name with no case, such as "System Default",
        // reaches the default branch and gets the same result.
        if (family == null) {
            tf = Typeface.DEFAULT;
        } else {
            // Case labels must match the strings in the list built in onBindDialogView exactly;
            // each bundled font names its own fallback in the call.
            switch (family) {
                case "Lora":
                    tf = loadFontOrFallback(ctx, R.font.lora, Typeface.SERIF);
                    break;
                case "EB Garamond":
                    tf = loadFontOrFallback(ctx, R.font.eb_garamond, Typeface.SERIF);
                    break;
                case "Inter Variable":
                    tf = loadFontOrFallback(ctx, R.font.inter_variable, Typeface.SANS_SERIF);
                    break;
                case "Noto Sans":
                    tf = loadFontOrFallback(ctx, R.font.noto_sans, Typeface.SANS_SERIF);
                    break;
                case "Crimson Pro":
                    tf = loadFontOrFallback(ctx, R.font.crimson_pro, Typeface.SERIF);
                    break;
                case "Playfair Display":
                    tf = loadFontOrFallback(ctx, R.font.playfair_display, Typeface.SERIF);
                    break;
                case "Merriweather 120pt":
                    tf = loadFontOrFallback(ctx, R.font.merriweather_120pt_regular, Typeface.SERIF);
                    break;
                case "Sans Serif":
                    tf = Typeface.SANS_SERIF;
                    break;
                case "Serif":
                    tf = Typeface.SERIF;
                    break;
                case "Monospace":
                    tf = Typeface.MONOSPACE;
                    break;
                default:
                    tf = Typeface.DEFAULT;
                    break;
            }
        }

        if (previewView != null) {
            previewView.setTypeface(tf);
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        FontFamilyPreference pref = (FontFamilyPreference) getPreference();
        selectedFamily = pref.getFontFamily();

        TextView previewView = view.findViewById(R.id.font_family_preview_text);
        ListView familyListView = view.findViewById(R.id.font_family_list);

        // Array order is the row order of the list, so a click position indexes straight into this
        // array.
        String[] fontFamilies = {
                "System Default",
                "Serif",
                "Sans Serif",
                "Monospace",
                "Crimson Pro",
                "EB Garamond",
                "Inter Variable",
                "Noto Sans",
                "Lora",
                "Playfair Display",
                "Merriweather 120pt"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getContext(),
                android.R.layout.simple_list_item_single_choice,
                fontFamilies
        );

        familyListView.setAdapter(adapter);
        familyListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Preselect and apply font
        for (int i = 0; i < fontFamilies.length; i++) {
            // If the stored name matches no entry, no row is checked and the preview keeps the
            // typeface from the layout.
            if (fontFamilies[i].equals(selectedFamily)) {
                familyListView.setItemChecked(i, true);
                familyListView.setSelection(i);
                applyTypeface(previewView, fontFamilies[i]);
                break;
            }
        }

        // A click only updates the field and the preview; nothing is saved until the dialog
        // closes.
        familyListView.setOnItemClickListener((parent, v, position, id) -> {
            selectedFamily = fontFamilies[position];
            applyTypeface(previewView, selectedFamily);
        });
    }

    @Override
    protected View onCreateDialogView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent; the dialog attaches the view itself.
        return inflater.inflate(R.layout.pref_dialog_font_family, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // A null selection, possible when the preference held none and no row was clicked, leaves
        // the stored value unchanged.
        if (positiveResult && selectedFamily != null) {
            FontFamilyPreference pref = (FontFamilyPreference) getPreference();
            // The change listener can veto the new name, in which case the preference keeps its
            // old value.
            if (pref.callChangeListener(selectedFamily)) {
                pref.setFontFamily(selectedFamily);
            }
        }
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
        // The label is set in the show listener because AlertDialog creates its buttons when it is
        // shown, and getButton gives null before that.
        dialog.setOnShowListener(di -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("Use This");
        });
        return dialog;
    }
}
