/*
 * Shows the keys of a currency map in a spinner, each row a currency code with an icon from
 * CurrencySymbolMapping drawn to its left. The ArrayAdapter is built with no items; getCount and
 * getItem read the map instead, and both getView and getDropDownView go through doGetView,
 * differing only in the layout inflated.
 */
package com.priverix.mobileaccountmanagement.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.data.CurrencySymbolMapping;

import java.util.Map;

public class CurrencyFilterListAdapter extends ArrayAdapter<String> {
    protected LayoutInflater inf;
    private Map<String, String> currencyMap;

    public CurrencyFilterListAdapter(Activity activity,Map<String, String> currencyMap) {
        super(activity, R.layout.spinner_item_layout);
        this.currencyMap = currencyMap;
        this.setDropDownViewResource(R.layout.spinner_dropdown_item_layout);
        inf = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return currencyMap.keySet().size();
    }

    @Override
    public String getItem(int position) {
        // The key set is copied to an array on each call and indexed by position, so row order is
        // the map's own iteration order.
        return currencyMap.keySet().toArray()[position].toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return doGetView(position, parent, R.layout.spinner_item_layout);

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return doGetView(position, parent, R.layout.spinner_dropdown_item_layout);

    }

    protected View doGetView(int position, ViewGroup parent, int resourceId) {
        // A new view is inflated for every row; convertView is not reused.
        TextView view = (TextView) inf.inflate(resourceId, parent, false);

        view.setText(" " + getItem(position));
        view.setCompoundDrawablesWithIntrinsicBounds(CurrencySymbolMapping.iconForCurrency(view.getContext(),
                getItem(position)), null, null, null);
        return view;
    }
}
