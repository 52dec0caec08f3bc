/*
 * Shows a list of titled rows whose bullet text is visible only while the row is checked. Tapping
 * a row flips its item's checked flag and redraws through notifyDataSetChanged. The adapter keeps
 * the caller's list and changes the items in place, so that list is shared state. Rows are
 * recycled through a ViewHolder kept in the view tag, and each row's original title colors are
 * saved so unchecked rows lose the blue set on checked ones.
 */
package app.bible;

import com.mineto.ace.kjv.R;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ItemListAdapter extends BaseAdapter {
  private final Context context;
  private final List<ExpandableItem> items;

  public ItemListAdapter(Context context, List<ExpandableItem> items) {
    this.context = context;
    this.items = items;
  }

  public void setAllChecked(boolean checked)
  {
    for(ExpandableItem item : this.items)
    {
      item.checked = checked;
    }

    notifyDataSetChanged();
  }

  @Override
  public int getCount() { return items.size(); }

  @Override
  public Object getItem(int position) { return items.get(position); }

  /**
   * The position doubles as the id, so ids change whenever the list changes.
   */
  @Override
  public long getItemId(int position) { return position; }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.item_expandable_checkable, parent, false);
      holder = new ViewHolder();
      holder.titleView = convertView.findViewById(R.id.messageEventDialogTitle);
      holder.bodyView = convertView.findViewById(R.id.expandableItemBody);
      // Captured once at inflation, before any setTextColor call, so it still holds the layout's
      // colors when a blue row is reused.
      holder.titleColors = holder.titleView.getTextColors();
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    final ExpandableItem item = items.get(position);
    holder.titleView.setText(item.title);

    // Set the check/uncheck icon
    int iconResId = item.checked ? R.drawable.expanded : R.drawable.not_expanded;
    Drawable icon = context.getResources().getDrawable(iconResId);
    if (icon != null) {
      // The icon takes the color that this row's title gets below.
      icon.setTint(item.checked ? context.getResources().getColor(android.R.color.holo_blue_dark)
          : holder.titleColors.getDefaultColor()); // apply title color
      holder.titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
    }

    // Build bullet text
    StringBuilder bulletText = new StringBuilder();
    // Each bullet becomes "• text" plus a blank line. For ["a","b"] this gives "• a\n\n• b\n\n",
    // and trimming yields "• a\n\n• b". No bullets leave the text empty and untrimmed.
    for (String bullet : item.bullets) {
      bulletText.append("\u2022 ").append(bullet).append("\n\n");
    }
    if (bulletText.length() > 0) {
      bulletText.setLength(bulletText.length() - 2);
    }

    holder.bodyView.setText(bulletText.toString());
    holder.bodyView.setVisibility(item.checked ? View.VISIBLE : View.GONE);

    // Make the title blue when checked
    if (item.checked) {
      holder.titleView.setTextColor(context.getResources().getColor(android.R.color.holo_blue_dark));
    } else {
      holder.titleView.setTextColor(holder.titleColors);
    }

    // Click listener to toggle check
    convertView.setOnClickListener(v -> {
      item.checked = !item.checked;
      notifyDataSetChanged();
    });

    return convertView;
  }


  static class ViewHolder {
    TextView titleView;
    TextView bodyView;
    ColorStateList titleColors;
  }
}
