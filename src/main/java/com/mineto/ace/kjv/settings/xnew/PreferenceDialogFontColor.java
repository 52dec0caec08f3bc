/*
 * Replaces the stock list dialog with an AlertDialog whose rows come from FontColorAdapter. Each
 * tap commits at once; there is no OK step. The tapped position is mapped to the same index in
 * getEntryValues(), offered to the change listener, then stored, and the sample TextView in the
 * row is recolored. onBindViewHolder recolors that sample from the stored value every time the row
 * is bound. Entries and entry values must be parallel arrays for the index mapping to hold.
 */
package com.mineto.ace.kjv.settings.xnew;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import com.mineto.ace.kjv.R;

public class PreferenceDialogFontColor extends ListPreference {

    /**
     * The dialog is built on this constructor context, so it takes that context's theme.
     */
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Holds the last tapped row position; it stays -1 until a row is picked.
     */
    private int selectedIndex = -1;
    TextView previewView; // our preview view from the layout

    public PreferenceDialogFontColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    private void updatePreviewColors(String selectedValue) {
        if (previewView != null) {
            // Any value other than "0", including null when nothing is stored, gives white text on
            // black.
            if ("0".equalsIgnoreCase(selectedValue)) {
                previewView.setBackgroundColor(Color.WHITE);
                previewView.setTextColor(Color.BLACK);
            } else {
                previewView.setBackgroundColor(Color.BLACK);
                previewView.setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // This is null if the row layout has no font_color_sample_view, and then
        // updatePreviewColors does nothing.
        previewView = (TextView) holder.findViewById(R.id.font_color_sample_view);
        String currentValue = getValue();
        updatePreviewColors(currentValue);
    }

    @Override
    protected void onClick() {
        FontColorAdapter adapter = new FontColorAdapter();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setAdapter(adapter, (dialogInterface, which) -> {
            selectedIndex = which;
            // The position maps to the entry value at the same index, so tapping row 1 stores
            // getEntryValues()[1].
            String value = getEntryValues()[which].toString();
            // If the listener rejects the value, nothing is saved and the sample keeps its colors,
            // but the dialog still closes.
            if (callChangeListener(value)) {
                setValue(value);
                updatePreviewColors(value);
            }
            dialogInterface.dismiss();
        }).show();
    }

    private class FontColorAdapter extends BaseAdapter {
        private final CharSequence[] items;

        FontColorAdapter() {
            // Row labels are read from the entries once, when the dialog is built.
            items = getEntries();
        }

        @Override
        public int getCount() { return items.length; }

        @Override
        public Object getItem(int position) { return position; }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            if (convertView == null) {
                view = (TextView) inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            } else {
                view = (TextView) convertView;
            }

            view.setText(items[position]);

            // Rows 0 and 1 set both the background and the text color, so a recycled view does not
            // carry old colors into those rows.
            if (position == 0) {
                view.setBackgroundColor(Color.WHITE);
                view.setTextColor(Color.BLACK);
            } else if (position == 1) {
                view.setBackgroundColor(Color.BLACK);
                view.setTextColor(Color.WHITE);
            }

            return view;
        }
    }
}
