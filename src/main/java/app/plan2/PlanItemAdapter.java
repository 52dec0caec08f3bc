/*
 * Backs an AdapterView list of PlanInfo rows, each showing a name and a subtitle in the font
 * family chosen in the app preferences. getView inflates a row only when no reusable view is
 * passed in. It then sets text, font and subtitle colour from the PlanInfo at that position, using
 * activePlan to pick the highlighted row.
 */
package app.plan2;

import com.mineto.ace.kjv.R;

import app.bible.ZoomableActivity;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.List;

/**
 * List adapter for plans; the plan whose key matches activePlan's key gets its subtitle
 * recoloured.
 */
public class PlanItemAdapter extends BaseAdapter {
    /**
     * Must be non-null while the adapter is in use, since getView calls getKey on it for every row
     * whose own key is non-null.
     */
    private final PlanInfo activePlan;
    protected final ZoomableActivity activity;
    protected List items;
    /**
     * Read once in the constructor; later preference changes don't reach this adapter.
     */
    private String fontFamily;

    public PlanItemAdapter(ZoomableActivity activity, List items, PlanInfo activePlan) {
        this.items = items;
        this.activity = activity;
        this.activePlan = activePlan;

        SharedPreferences sp = activity.getSharedPreferences(activity.getString(R.string.pref_file_name), 0);
        this.fontFamily = sp.getString("pref_font_family", "System Default");
    }

    /**
     * Unlisted names fall back to Typeface.DEFAULT. Bundled fonts are fetched with the activity as
     * context.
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
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is PlanInfo's hashCode widened to long.
        return ((PlanInfo) items.get(position)).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates against parent without attaching, so the list adds the row itself. A reused
            // convertView skips this and keeps its old content until it is overwritten below.
            convertView = ((LayoutInflater) activity.getSystemService("layout_inflater"))
                    .inflate(R.layout.item_plan, parent, false);
        }

        TextView subtitleText = convertView.findViewById(R.id.plan_item_subtitle);
        TextView nameText = convertView.findViewById(R.id.plan_item_name);

        PlanInfo currentItem = (PlanInfo) this.items.get(position);
        // A null item skips all binding, so the row keeps whatever the view already showed.
        if (currentItem != null) {
            // The key match ignores case; other rows take the name's colour, so a recycled row
            // loses the highlight.
            if (currentItem.getKey() != null && currentItem.getKey()
                    .equalsIgnoreCase(this.activePlan.getKey())) {
                subtitleText.setTextColor(this.activity.getResources()
                        .getColor(R.color.active_plan_highlight));
            } else {
                subtitleText.setTextColor(nameText.getTextColors());
            }

            subtitleText.setText(currentItem.getSubtitle());
            nameText.setText(currentItem.getName());
            // Font is set on every bind, so reused rows pick up the current family too.
            applyFont(subtitleText);
            applyFont(nameText);
        }

        return convertView;
    }
}
