/*
 * Shows a day's reading as a RecyclerView with two kinds of row: label rows for VerseItem (view
 * type 0) and passage text rows for ReferenceItem, whose type is 1. Selection is a list of adapter
 * positions that callers change through select, deselect, setSelected and clearSelection; only
 * clearSelection refreshes the list itself. Each bind sets the text, click handlers, size and
 * font. It then picks colours by theme: preference-based grays and a chosen selection colour under
 * BibleOneMedium, fixed BibleConstants colours otherwise.
 */
package app.reading.list;

import com.mineto.ace.kjv.R;

import app.bible.BibleConstants;
import app.bible.LabelUtils;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mineto.ace.kjv.daily.ActivityDailyReadingForActivatedPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadingListAdapter extends RecyclerView.Adapter {
    private final ActivityDailyReadingForActivatedPlan activity;
    private List items;
    private OnItemClickListener listener;
    /**
     * Applied to every row at bind time. setTextSize doesn't refresh the list, so a new size shows
     * on rows as they are next bound.
     */
    private int textSize = 16;// Default text size
    private final int listTextSize;
    /**
     * Read from preferences and used only under the BibleOneMedium theme.
     */
    private final int selectedBackground;
    /**
     * Percentages handed to LabelUtils.invertedGrayFromPercent and grayFromPercent under
     * BibleOneMedium; the gray each gives is decided there.
     */
    private final int backgroundDarkness;
    private final int textBrightness;
    /**
     * Holds boxed adapter positions, not items; select keeps it free of duplicates.
     */
    private List selectedPositions = new ArrayList();
    private String fontFamily;


    public ReadingListAdapter(ActivityDailyReadingForActivatedPlan act, List list) {
        this.items = list;
        this.activity = act;
        SharedPreferences sp = act.getSharedPreferences(act.getString(R.string.pref_file_name), 0);
        listTextSize = sp.getInt("listTextSize", 22);

        selectedBackground = sp.getInt("pref_selected_background_color",
                Color.rgb(91, 92, 94));   // darkish gray

        backgroundDarkness = sp.getInt("pref_background_darkness", 90);   // Default 90%

        textBrightness = sp.getInt("pref_text_brightness", 70);  // Default 70%

        this.fontFamily = sp.getString("pref_font_family", "System Default");

    }

    private void applyFont(TextView textView) {
        Typeface typeface;
        switch (this.fontFamily) {
            case "Sans Serif":
                typeface = Typeface.SANS_SERIF;
                break;
            case "Serif":
                typeface = Typeface.SERIF;
                break;
            case "Monospace":
                typeface = Typeface.MONOSPACE;
                break;
            case "EB Garamond":
                typeface = ResourcesCompat.getFont(activity, R.font.eb_garamond);
                break;
            case "Crimson Pro":
                typeface = ResourcesCompat.getFont(activity, R.font.crimson_pro);
                break;
            case "Inter Variable":
                typeface = ResourcesCompat.getFont(activity, R.font.inter_variable);
                break;
            case "System Default":
            default:
                typeface = Typeface.DEFAULT;
                break;
        }

        textView.setTypeface(typeface);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Doesn't notify the adapter, so the row's colour changes only on its next bind.
     */
    public void select(int position) {
        if (!selectedPositions.contains(position)) {
            selectedPositions.add(position);
        }
    }

    public void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged(); // Refreshes the RecyclerView
    }

    @Override
    public int getItemViewType(int pos) {
        // The item's getType becomes the view type that onCreateViewHolder switches on.
        return ((ReadingItem) items.get(pos)).getType();
    }

    public void deselect(int position) {
        // Boxing first makes remove drop the matching value; remove(int) would drop the entry at
        // that index instead.
        selectedPositions.remove(Integer.valueOf(position));
    }

    public ReadingItem getItem(int i) {
        return (ReadingItem) items.get(i);
    }

    public List getItems() {
        return items;
    }

    // Listener interface
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the live list, so changes made through it alter the selection directly.
     */
    public List getSelected() {
        return selectedPositions;
    }

    public int getTextSize() {
        return textSize;
    }


    /**
     * Replaces the list wholesale; select, deselect and clearSelection then change the caller's
     * list.
     */
    public void setSelected(List sel) {
        this.selectedPositions = sel;
    }

    public void setTextSize(int size) {
        this.textSize = size;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView textView;

        // --- Bind data to the views ---
        if (holder instanceof VerseHolder) {
            // The holder kind comes from the view type, so a VerseHolder position always holds a
            // VerseItem here.
            VerseItem verseItem = (VerseItem) items.get(position);
            textView = ((VerseHolder) holder).label;
            textView.setBackgroundColor(Color.parseColor("#212121"));
            textView.setTextColor(Color.parseColor("#E0E0E0"));
            textView.setText(verseItem.getReference());
            textView.setGravity(Gravity.CENTER);
            if (selectedPositions.contains(position)) {
                textView.setBackgroundColor(Color.parseColor("#F57C00"));
            } else {
                textView.setBackgroundColor(Color.parseColor("#212121"));
            }
            textView.setAlpha(0.8f);
            textView.setPadding(16, 12, 16, 12);
            // Click listeners
            textView.setOnClickListener(v -> {
                if (listener != null) listener.onItemClick(v, position);
            });

            textView.setOnLongClickListener(v -> {
                if (listener != null) listener.onItemLongClick(v, position);
                return true; // Consume long click
            });
        } else {
            ReferenceItem refItem = (ReferenceItem) items.get(position);
            textView = ((ReferenceHolder) holder).label;
            String refText = refItem.getText();
            // Null or empty text is set as is, without spans.
            if (refText != null && !refText.isEmpty()) {
                SpannableStringBuilder builder = new SpannableStringBuilder(refText);

                // Matches Bible verse numbers: digits:digits followed by whitespace (e.g., "1:1 ")
                Pattern pattern = Pattern.compile("\\d+:\\d+\\s");
                // Each match includes its trailing whitespace: in "1:1 Text" the span covers
                // indexes 0 to 4.
                Matcher matcher = pattern.matcher(refText);

                // Decide color based on the active theme
                int verseColor;
                if (activity.themeResId == R.style.BibleOneMedium) {
                    verseColor = BibleConstants.verseNumberColor;
                } else {
                    verseColor = Color.BLUE;            // blue otherwise
                }

                while (matcher.find()) {
                    int start = matcher.start();
                    int end = matcher.end();
                    // INCLUSIVE_EXCLUSIVE: text inserted at a number's start takes the colour,
                    // text inserted at its end does not.
                    builder.setSpan(
                            new ForegroundColorSpan(verseColor),
                            start,
                            end,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    );
                }

                textView.setText(builder);
            } else {
                textView.setText(refText);
            }
            textView.setBackgroundColor(Color.parseColor("#212121"));
            textView.setGravity(Gravity.START);
            if (selectedPositions.contains(position)) {
                textView.setBackgroundColor(Color.parseColor("#F57C00"));
            } else {
                textView.setBackgroundColor(Color.parseColor("#212121"));
            }
            textView.setAlpha(0.8f);

            // Padding values are raw pixels, wider than the label row's 16 and 12.
            textView.setPadding(32, 16, 32, 16);

            // Click listeners
            textView.setOnClickListener(v -> {
                if (listener != null) listener.onItemClick(v, position);
            });

            textView.setOnLongClickListener(v -> {
                if (listener != null) listener.onItemLongClick(v, position);
                return true; // Consume long click
            });
        }
        // Shared by both kinds: size in sp from textSize, any compound icons cleared, then the
        // font from preferences.
        textView.setTextSize(textSize);
        textView.setCompoundDrawables(null, null, null, null); // Clear previous icons
        applyFont(textView);
        // --- Apply background color ---
        if (activity.themeResId == R.style.BibleOneMedium) {
            // ---- Preference-based styling for this theme ----
            if (getSelected().contains(position)) {
                textView.setBackgroundColor(selectedBackground);
                textView.setTextColor(LabelUtils.grayFromPercent(textBrightness));
            } else {
                textView.setBackgroundColor(LabelUtils.invertedGrayFromPercent(backgroundDarkness));
                textView.setTextColor(LabelUtils.grayFromPercent(textBrightness));
            }
        } else {
            // ---- Default styling ----
            if (getSelected().contains(position)) {
                textView.setBackgroundColor(BibleConstants.goldColor);
            } else {
                textView.setBackgroundColor(BibleConstants.lightGray);
            }

            textView.setTextColor(BibleConstants.darkTextColor);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 gets the label layout; every other value, including ReferenceItem's 1, gets the
        // text layout.
        if (viewType == 0) {
            // Inflate and return VerseHolder
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_reading_label, parent, false);
            return new VerseHolder(v);
        } else {
            // Inflate and return REFERENCE holder
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_reading_text, parent, false);
            return new ReferenceHolder(v);
        }
    }




    public static class VerseHolder extends RecyclerView.ViewHolder {
        TextView label;

        public VerseHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.reading_item_label);
        }
    }

    public static class ReferenceHolder extends RecyclerView.ViewHolder {
        TextView label;

        public ReferenceHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.reading_item_text);
        }
    }

}
