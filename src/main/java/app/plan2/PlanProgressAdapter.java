/*
 * Builds a ListView row for each saved PlanProgress showing its start date, latest reading date
 * and status. The font and color preferences are read once at construction. getView reuses a
 * recycled row when one is passed, then refills and recolors its two text views. The row at
 * selectedPosition is drawn in gold. Other rows follow the activity's theme: under BibleOneMedium
 * the grays come from percent preferences, and under any other theme a fixed light gray is used.
 */
package app.plan2;

import com.mineto.ace.kjv.R;

import app.bible.BibleConstants;
import app.bible.LabelUtils;
import app.bible.ZoomableActivity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PlanProgressAdapter extends BaseAdapter {
    /**
     * This one formatter, with a fixed month/day/year pattern, is shared by every instance of the
     * adapter.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
    /**
     * Used only under the BibleOneMedium theme. The constructor overwrites this with the
     * preference, whose default is the same 90.
     */
    int backgroundDarkness = 90;
    private String fontFamily;
    protected final ZoomableActivity activity;
    protected List items;
    private final int selectedColor;
    /**
     * -1 matches no position, so no row is highlighted until setSelectedPosition is called. The
     * setter does not refresh the list, so the caller must notify the adapter before the change
     * shows.
     */
    private int selectedPosition = -1;
    int textBrightness = 70;

    public PlanProgressAdapter(ZoomableActivity activity, List items) {
        this.items = items;
        this.activity = activity;
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_file_name), 0);
        this.selectedColor = prefs.getInt("pref_selected_background_color", Color.rgb(91, 92, 94));
        this.backgroundDarkness = prefs.getInt("pref_background_darkness", 90);
        this.textBrightness = prefs.getInt("pref_text_brightness", 70);
        this.fontFamily = prefs.getString("pref_font_family", "System Default");
    }

    private void applyFont(TextView view) {
        Typeface typeface;
        String str = this.fontFamily;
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
                typeface = ResourcesCompat.getFont(this.activity, R.font.inter_variable);
                break;
            case "EB Garamond":
                typeface = ResourcesCompat.getFont(this.activity, R.font.eb_garamond);
                break;
            case "Crimson Pro":
                typeface = ResourcesCompat.getFont(this.activity, R.font.crimson_pro);
                break;
            default:
                typeface = Typeface.DEFAULT;
                break;
        }
        view.setTypeface(typeface);
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the stored PlanProgress ids, so ListView click callbacks receive that id,
        // not the position.
        return ((PlanProgress) this.items.get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View planView = convertView;
        if (planView == null) {
            planView = ((LayoutInflater) this.activity.getSystemService("layout_inflater"))
                    .inflate(R.layout.item_plan, parent, false);
        }
        PlanProgress planProgress = (PlanProgress) this.items.get(position);
        TextView planTextView = planView.findViewById(R.id.plan_item_subtitle);
        TextView planDaysTextView = planView.findViewById(R.id.plan_item_name);
        // Both dates are formatted directly, so startDate and lastReadDate must be set for every
        // item. The three lines are joined with "\r\n".
        planTextView.setText("Reading Plan Started On:  " + dateFormat.format(planProgress.getStartDate()) + "\r\nLatest Reading On:  " + dateFormat.format(planProgress.getLastReadDate()) + "\r\nStatus:  " + planProgress.getStatus());
        // Clearing the name view on every bind stops a recycled row from keeping text from another
        // plan.
        planDaysTextView.setText("");
        applyFont(planTextView);
        applyFont(planDaysTextView);
        // themeResId is read from the activity on each bind, so a theme change shows on the next
        // redraw without building a new adapter.
        if (this.activity.themeResId == R.style.BibleOneMedium) {
            // Both text views get the same background and text grays, taken from the darkness and
            // brightness percentages. The selected row swaps only the background to gold.
            int backgroundColor = this.selectedPosition == position ? BibleConstants.goldColor : LabelUtils.invertedGrayFromPercent(this.backgroundDarkness);
            int textColor = LabelUtils.grayFromPercent(this.textBrightness);
            planTextView.setBackgroundColor(backgroundColor);
            planTextView.setTextColor(textColor);
            planDaysTextView.setBackgroundColor(backgroundColor);
            planDaysTextView.setTextColor(textColor);
        } else {
            int backgroundColor = this.selectedPosition == position ? BibleConstants.goldColor : BibleConstants.lightGray;
            planTextView.setBackgroundColor(backgroundColor);
            planDaysTextView.setBackgroundColor(backgroundColor);
            // This branch sets only the subtitle view's text color; the name view keeps the text
            // color it already had.
            planTextView.setTextColor(BibleConstants.darkTextColor);
        }
        return planView;
    }
}
