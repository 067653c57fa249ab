/*
 * Keeps ArrayAdapter's stock single-line rows, with their recycling, counting and item lookup, and
 * only replaces each row's text with the option's getOptionText.
 */
package com.priverix.mobileaccountmanagement.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.data.SettingsOptions;

import java.util.List;

/**
 * One row per settings option, showing its text; row positions are the list's indices.
 */
public class SettingsAdapter extends ArrayAdapter<SettingsOptions> {

    public SettingsAdapter(Context context, List<SettingsOptions> options) {
        super(context, android.R.layout.simple_list_item_1, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // simple_list_item_1's root is a TextView, so the cast holds, and super already reuses
        // convertView.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getOptionText());
        return row;
    }
}
