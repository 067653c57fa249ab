/*
 * Shows a list of strings in a RecyclerView with one plain TextView per row: onCreateViewHolder
 * builds a bare TextView, StringHolder keeps it, and onBindViewHolder sets the string at the row's
 * position.
 */
package com.priverix.longstringloader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.StringHolder> {

    /**
     * The caller's list is stored by reference, not copied, so later changes appear only after the
     * adapter is notified of them.
     */
    private List<String> mStrings;

    public RecyclerAdapter(List<String> strings) {
        mStrings = strings;
    }

    @Override
    public StringHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView item = new TextView(parent.getContext());
        return new StringHolder(item);
    }

    @Override
    public void onBindViewHolder(StringHolder holder, int position) {
        holder.bindString(mStrings.get(position));
    }

    @Override
    public int getItemCount() {
        return mStrings.size();
    }

    public static class StringHolder extends RecyclerView.ViewHolder {
        private TextView mItem;

        public StringHolder(View itemView) {
            super(itemView);
            mItem = (TextView) itemView;
        }

        public void bindString(String str) {
            mItem.setText(str);
        }
    }

}
