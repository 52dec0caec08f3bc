/*
 * Lets the user pick the color used to highlight a sample phrase in search-result previews, from a
 * grid of thirty-two color buttons. onBindDialogView reads the stored color from the
 * SearchResultColorPreference and colors the phrase "my feet" in two preview text views. It then
 * paints each button from the string array R.array.btn_colors and stores that color string as the
 * button's tag. bindColorSwatch attaches a click listener that parses the tag into highlightColor
 * and recolors the phrase in both previews. onDialogClosed writes the color only on a positive
 * result, so cancelling discards any pick.
 */
package app.settings.fragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.settings.xnew.SearchResultColorPreference;

public class SearchResultColorFragment extends PreferenceDialogFragmentCompat {

    /**
     * Color applied to the phrase in the previews; it starts as the stored value and changes with
     * each button click.
     */
    private int highlightColor;

    public static SearchResultColorFragment newInstance(String key) {
        SearchResultColorFragment fontSizeFragment = new SearchResultColorFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        fontSizeFragment.setArguments(bundle);
        return fontSizeFragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        this.highlightColor = ((SearchResultColorPreference) getPreference()).getColor();

        // Highlight the sample phrase in the preview text
        TextView textView = view.findViewById(R.id.search_result_color_preview);
        String previewText = textView.getText().toString();
        String highlight = "my feet";
        // The preview text must contain the phrase, since the span bounds come from indexOf; with
        // "my feet" starting at index 12, start is 12 and end is 19.
        int start = previewText.indexOf(highlight);
        int end = start + highlight.length();

        SpannableStringBuilder spannable = new SpannableStringBuilder(previewText);
        // Only the phrase's characters get the foreground color; the rest of the text keeps the
        // view's own color.
        spannable.setSpan(new ForegroundColorSpan(highlightColor), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);

        // Create highlight styling for nested TextView
        TextView nestedTextView = view.findViewById(R.id.search_result_color_preview_nested);
        // The nested view is filled from the first preview's text, not its own, so both views show
        // the same string with the same highlight.
        SpannableStringBuilder nestedSpannable = new SpannableStringBuilder(previewText);
        nestedSpannable.setSpan(new ForegroundColorSpan(highlightColor), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        nestedTextView.setText(nestedSpannable);

        // All thirty-two buttons are looked up first so that the coloring below runs only when
        // every one of them exists in the inflated layout.
        Button black = view.findViewById(R.id.black);
        Button vdg = view.findViewById(R.id.very_dark_gray);
        Button dg = view.findViewById(R.id.dark_gray);
        Button ds = view.findViewById(R.id.dark_slate);
        Button dsteel = view.findViewById(R.id.dark_steel);
        Button charcoal = view.findViewById(R.id.charcoal);
        Button sg = view.findViewById(R.id.sea_green);
        Button dgn = view.findViewById(R.id.dark_green);
        Button vdb = view.findViewById(R.id.very_dark_blue);
        Button dm = view.findViewById(R.id.deep_maroon);
        Button db = view.findViewById(R.id.deep_brown);
        Button vdbrown = view.findViewById(R.id.very_dark_brown);
        Button vlgrey = view.findViewById(R.id.very_light_grey);
        Button lgrey = view.findViewById(R.id.light_grey);
        Button grey = view.findViewById(R.id.grey);
        Button lslate = view.findViewById(R.id.light_slate);
        Button msteel = view.findViewById(R.id.medium_steel);
        Button llavendar = view.findViewById(R.id.light_lavender);
        Button mstseafoamo = view.findViewById(R.id.medium_soft_teal);
        Button splgreen = view.findViewById(R.id.soft_pale_green);
        Button lmintbluegreen = view.findViewById(R.id.light_mint_blue_green);
        Button lgreyblue = view.findViewById(R.id.light_gray_blue);
        Button pdpowderb = view.findViewById(R.id.pale_dusty_powder_blue);
        Button vpiclilag = view.findViewById(R.id.very_pale_icy);
        Button lmlilac = view.findViewById(R.id.light_medium_lilac);
        Button lmsalmon = view.findViewById(R.id.light_muted_salmon);
        Button msage = view.findViewById(R.id.muted_sage_green);
        Button lmapalewhite = view.findViewById(R.id.light_muted_apricot);
        Button lmsandy = view.findViewById(R.id.light_muted_sandy_peach);
        Button dgsoot = view.findViewById(R.id.dark_gray_soot);
        Button soot = view.findViewById(R.id.soot);
        Button vlms = view.findViewById(R.id.very_light_muted_sandy);
        // If any button is missing, none is tagged or painted, and all keep what the layout gave
        // them.
        if (black != null && vdg != null && dg != null && ds != null && dsteel != null
                && charcoal != null && sg != null && dgn != null && vdb != null && dm != null
                && db != null && vdbrown != null && vlgrey != null && lgrey != null && grey != null
                && lslate != null && msteel != null && llavendar != null && mstseafoamo != null
                && splgreen != null && lmintbluegreen != null && lgreyblue != null && pdpowderb != null
                && vpiclilag != null && lmlilac != null && lmsalmon != null && msage != null
                && lmapalewhite != null && lmsandy != null && dgsoot != null && soot != null
                && vlms != null) {
            // Entry i of this array takes entry i of R.array.btn_colors, so its order must follow
            // that resource, which needs at least thirty-two entries.
            final Button btn_array[] = {
                    black,
                    vdg,
                    dg,
                    ds,
                    dsteel,
                    charcoal,
                    sg,
                    dgn,
                    vdb,
                    dm,
                    db,
                    vdbrown,
                    vlgrey,
                    lgrey,
                    grey,
                    lslate,
                    msteel,
                    llavendar,
                    mstseafoamo,
                    splgreen,
                    lmintbluegreen,
                    lgreyblue,
                    pdpowderb,
                    vpiclilag,
                    lmlilac,
                    lmsalmon,
                    msage,
                    lmapalewhite,
                    lmsandy,
                    dgsoot,
                    soot,
                    vlms,
            };
            // The color strings come from resources, so the set of colors can change without
            // touching this code as long as the count and order still match.
            Resources res = getContext().getResources();
            String[] btn_arrayc = res.getStringArray(R.array.btn_colors);
            for (int i = 0; i < btn_array.length; i++) {
                // The tag holds the same string that paints the button, and the click handler
                // parses it, so each button selects exactly the color it shows.
                btn_array[i].setTag(btn_arrayc[i]);
                btn_array[i].setBackgroundColor(Color.parseColor(btn_arrayc[i]));
            }
        }

        // Attaches a click listener to each of the thirty-two buttons; setOnClickListener replaces
        // any earlier listener, so a button bound more than once keeps only the last one.
        bindColorSwatch(view, R.id.black);
        bindColorSwatch(view, R.id.very_dark_gray);
        bindColorSwatch(view, R.id.dark_gray);
        bindColorSwatch(view, R.id.dark_slate);
        bindColorSwatch(view, R.id.dark_steel);
        bindColorSwatch(view, R.id.charcoal);
        bindColorSwatch(view, R.id.sea_green);
        bindColorSwatch(view, R.id.dark_green);
        bindColorSwatch(view, R.id.very_dark_blue);
        bindColorSwatch(view, R.id.deep_maroon);
        bindColorSwatch(view, R.id.deep_brown);
        bindColorSwatch(view, R.id.very_dark_brown);
        bindColorSwatch(view, R.id.very_light_grey);
        bindColorSwatch(view, R.id.light_grey);
        bindColorSwatch(view, R.id.grey);
        bindColorSwatch(view, R.id.light_slate);
        bindColorSwatch(view, R.id.medium_steel);
        bindColorSwatch(view, R.id.light_lavender);
        bindColorSwatch(view, R.id.medium_soft_teal);
        bindColorSwatch(view, R.id.soft_pale_green);
        bindColorSwatch(view, R.id.light_mint_blue_green);
        bindColorSwatch(view, R.id.light_gray_blue);
        bindColorSwatch(view, R.id.pale_dusty_powder_blue);
        bindColorSwatch(view, R.id.very_pale_icy);
        bindColorSwatch(view, R.id.light_medium_lilac);
        bindColorSwatch(view, R.id.light_muted_salmon);
        bindColorSwatch(view, R.id.muted_sage_green);
        bindColorSwatch(view, R.id.light_muted_apricot);
        bindColorSwatch(view, R.id.light_muted_sandy_peach);
        bindColorSwatch(view, R.id.dark_gray_soot);
        bindColorSwatch(view, R.id.soot);
        bindColorSwatch(view, R.id.very_light_muted_sandy);

        bindColorSwatch(view, R.id.very_light_grey);
        bindColorSwatch(view, R.id.light_grey);
        bindColorSwatch(view, R.id.grey);
        bindColorSwatch(view, R.id.light_slate);
        bindColorSwatch(view, R.id.medium_steel);
        bindColorSwatch(view, R.id.light_lavender);
        bindColorSwatch(view, R.id.medium_soft_teal);
        bindColorSwatch(view, R.id.soft_pale_green);
        bindColorSwatch(view, R.id.light_mint_blue_green);
        bindColorSwatch(view, R.id.light_gray_blue);
        bindColorSwatch(view, R.id.pale_dusty_powder_blue);
        bindColorSwatch(view, R.id.very_pale_icy);
        bindColorSwatch(view, R.id.light_medium_lilac);
        bindColorSwatch(view, R.id.light_muted_salmon);
        bindColorSwatch(view, R.id.muted_sage_green);
        bindColorSwatch(view, R.id.light_muted_apricot);
        bindColorSwatch(view, R.id.light_muted_sandy_peach);
        bindColorSwatch(view, R.id.dark_gray_soot);
        bindColorSwatch(view, R.id.soot);
        bindColorSwatch(view, R.id.very_light_muted_sandy);
    }

    /**
     * Each click rebuilds the highlight from the main preview's plain text, which drops earlier
     * spans so only the latest color shows; the phrase position is looked up again on each click.
     */
    private void bindColorSwatch(View root, int id) {
        View swatch = root.findViewById(id);
        swatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the color string set in onBindDialogView; Color.parseColor turns it
                // into an ARGB int.
                String tag = swatch.getTag().toString();
                highlightColor = Color.parseColor(tag);

                // Regular TextView
                TextView tv = root.findViewById(R.id.search_result_color_preview);
                String previewText = tv.getText().toString();
                String searchText = "my feet";
                int start = previewText.indexOf(searchText);
                int end = start + searchText.length();

                SpannableStringBuilder span = new SpannableStringBuilder(previewText);
                span.setSpan(new ForegroundColorSpan(highlightColor),
                        start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                tv.setText(span);

                // Nested TextView
                TextView nested = root.findViewById(R.id.search_result_color_preview_nested);
                SpannableStringBuilder spanNested = new SpannableStringBuilder(previewText);
                spanNested.setSpan(new ForegroundColorSpan(highlightColor),
                        start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                nested.setText(spanNested);
            }
        });
    }

    @Override
    public void onDialogClosed(boolean positiveBtnPressed) {
        // Stores the last clicked color, or the unchanged stored color if none was clicked,
        // without consulting a change listener.
        if (positiveBtnPressed) {
            ((SearchResultColorPreference) getPreference()).setColor(highlightColor);
        }
    }
}
