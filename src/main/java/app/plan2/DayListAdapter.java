/*
 * Shows a reading plan's days in a RecyclerView, one row per Day. Each row has a "Day N" title,
 * the day's references one per line, and a completion date with a checked box when the day is
 * finished. The font family is read from the app preference file once, in the constructor, and
 * applied to every text view at bind time. Completion is looked up by the row's adapter position,
 * not by the Day's own number.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DayListAdapter extends RecyclerView.Adapter {

    private final List days;
    /**
     * Formats completion dates as two-digit month, two-digit day and four-digit year, separated by
     * slashes.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * Keys are adapter positions (0-based row indexes) and values are Dates. A row shows as
     * completed only when its position is a key.
     */
    private final Map completionDates;
    private String fontFamily;


    public DayListAdapter(List days, Map completionDates, Context context) {
        this.days = days;
        this.completionDates = completionDates;
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.pref_file_name), 0);
        // Read only here, so a font change reaches only adapters created after it.
        this.fontFamily = sp.getString("pref_font_family", "System Default");

    }

    /**
     * Any name not listed, like "System Default", falls back to Typeface.DEFAULT. The three
     * bundled fonts are fetched through ResourcesCompat.getFont with the view's context on each
     * call.
     */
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
                typeface = ResourcesCompat.getFont(textView.getContext(), R.font.eb_garamond);
                break;
            case "Crimson Pro":
                typeface = ResourcesCompat.getFont(textView.getContext(), R.font.crimson_pro);
                break;
            case "Inter Variable":
                typeface = ResourcesCompat.getFont(textView.getContext(), R.font.inter_variable);
                break;
            case "System Default":
            default:
                typeface = Typeface.DEFAULT;
                break;
        }

        textView.setTypeface(typeface);
    }


    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_plan_day_progress, parent, false);
        return new DayViewHolder(view);
    }

    /**
     * Sets every field of the holder on each bind, including an empty date, because RecyclerView
     * hands back holders that last showed other rows.
     */
    public void bindDay(DayViewHolder holder, int position) {
        Day day = (Day) days.get(position);
        holder.title.setText("Day " + day.getDay());
        applyFont(holder.title);
        StringBuilder sb = new StringBuilder();
        for (VerseReference ref : (List<VerseReference>) day.getReferences()) {
            // Each reference goes on its own line; trim then drops the final newline.
            sb.append(ref.toString()).append("\n");
        }
        holder.references.setText(sb.toString().trim());
        applyFont(holder.references);

        holder.completedDate.setText(completionDates.containsKey(position) ?
                dateFormat.format((Date) completionDates.get(position)) : "");
        applyFont(holder.completedDate);
        // Both branches set the drawable and its padding, so a reused row that showed a finished
        // day loses its checkbox.
        if (completionDates.containsKey(position)) {
            holder.title.setCompoundDrawablesWithIntrinsicBounds(
                    android.R.drawable.checkbox_on_background, 0, 0, 0);
            holder.title.setCompoundDrawablePadding(8); // optional spacing
        } else {
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.title.setCompoundDrawablePadding(0);
        }
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDay((DayViewHolder) holder, position);
    }

    static class DayViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView references;
        TextView completedDate;

        DayViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.day_progress_title);
            references = itemView.findViewById(R.id.day_progress_references);
            completedDate = itemView.findViewById(R.id.day_progress_date);
        }
    }
}
