/*
 * Fills a RecyclerView with one row per plan day: a "Day N" label above that day's verse
 * references, one per line. The font preference is read once in the constructor, and both text
 * views get that font on every bind. onBindViewHolder hands off to bindDay, which reads the Day at
 * that position from the list passed in.
 */
package app.plan2;

import com.mineto.ace.kjv.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;
import java.util.List;

public class DayAdapter extends RecyclerView.Adapter {
    /**
     * Each entry must be a Day, because bindDay casts it; any other type fails with a
     * ClassCastException when that row binds.
     */
    private final List days;
    private String fontFamily;

    public DayAdapter(List days, Context context) {
        this.days = days;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_file_name), 0);
        // If the key is absent, "System Default" is used. The value then stays fixed for this
        // adapter's life, so a later preference change needs a new adapter to show.
        this.fontFamily = prefs.getString("pref_font_family", "System Default");
    }

    private void applyFont(TextView textView) {
        Typeface typeface;
        String str = this.fontFamily;
        // A name that matches no case falls to the default branch and gets Typeface.DEFAULT, the
        // same as "System Default".
        switch (str) {
            case "Sans Serif":
                typeface = Typeface.SANS_SERIF;
                break;
            case "Serif":
                typeface = Typeface.SERIF;
                break;
            case "System Default":
                typeface = Typeface.DEFAULT;
                break;
            case "Monospace":
                typeface = Typeface.MONOSPACE;
                break;
            case "Inter Variable":
                // The bundled fonts load through the row's own context, not the context given to
                // the constructor.
                typeface = ResourcesCompat.getFont(textView.getContext(), R.font.inter_variable);
                break;
            case "EB Garamond":
                typeface = ResourcesCompat.getFont(textView.getContext(), R.font.eb_garamond);
                break;
            case "Crimson Pro":
                typeface = ResourcesCompat.getFont(textView.getContext(), R.font.crimson_pro);
                break;
            default:
                typeface = Typeface.DEFAULT;
                break;
        }
        textView.setTypeface(typeface);
    }

    public void bindDay(DayViewHolder viewHolder, int index) {
        Day day = (Day) this.days.get(index);
        viewHolder.dayLabel.setText("Day " + day.getDay());
        applyFont(viewHolder.dayLabel);
        StringBuilder contentBuilder = new StringBuilder();
        Iterator it = day.getReferences().iterator();
        while (it.hasNext()) {
            VerseReference ref = (VerseReference) it.next();
            contentBuilder.append(ref.toString()).append("\n");
        }
        // The newline after the last reference is trimmed away, so two references give "A\nB", not
        // "A\nB\n". A day with no references shows empty text.
        viewHolder.contentText.setText(contentBuilder.toString().trim());
        applyFont(viewHolder.contentText);
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_plan_day, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.days.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDay((DayViewHolder) holder, position);
    }

    /**
     * Looks up the two TextViews of item_plan_day once per inflated row, so bindDay does no view
     * search on each bind.
     */
    static class DayViewHolder extends RecyclerView.ViewHolder {
        TextView contentText;
        TextView dayLabel;

        DayViewHolder(View itemView) {
            super(itemView);
            dayLabel = itemView.findViewById(R.id.day_item_label);
            contentText = itemView.findViewById(R.id.day_item_references);
        }
    }
}
