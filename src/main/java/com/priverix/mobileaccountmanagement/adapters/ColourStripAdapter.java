/*
 * Builds a fixed legend of transaction types, each a label paired with a resolved colour, and
 * shows each as a text row beside a button whose background is that colour. The list is filled
 * once in the constructor from string and colour resources, and getView binds rows from it by
 * position. Items and ids carry no data, so only the position matters.
 */
package com.priverix.mobileaccountmanagement.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.R;

import java.util.ArrayList;

public class ColourStripAdapter extends BaseAdapter {

  private ArrayList<BasicTransactionTypes> basicTypes;
  private Context context;
  /**
   * These two fields are overwritten on every getView call, so between calls they point at the
   * views of whichever row was bound last.
   */
  private TextView transactionsTypeTextView;
  private Button transactionsTypeView;

  private class BasicTransactionTypes {

    public String name;
    public int colour;

    public BasicTransactionTypes(String name, int colour) {
      this.name = name;
      this.colour = colour;
    }
  }

  public ColourStripAdapter(Context context) {
    this.context = context;
    basicTypes = new ArrayList<BasicTransactionTypes>();

    // When top-up and refund resolve to the same colour, they share one combined row labelled with
    // both names joined by a slash, so the legend has four rows instead of five.
    if (context.getResources().getColor(R.color.transactions_type_top_up) ==
        context.getResources().getColor(R.color.transactions_type_refund)) {
      basicTypes.add(new BasicTransactionTypes(context
          .getString(R.string.transactions_type_top_up) + "/" + context
          .getString(R.string.transactions_type_refund),
          context.getResources().getColor(R.color.transactions_type_top_up)));
    } else {
      basicTypes.add(new BasicTransactionTypes(context
          .getString(R.string.transactions_type_top_up), context.getResources()
          .getColor(R.color.transactions_type_top_up)));
      basicTypes.add(new BasicTransactionTypes(context
          .getString(R.string.transactions_type_refund), context.getResources()
          .getColor(R.color.transactions_type_refund)));
    }

    basicTypes.add(new BasicTransactionTypes(context
        .getString(R.string.transactions_type_redemption), context.getResources()
        .getColor(R.color.transactions_type_redemption)));

    basicTypes.add(new BasicTransactionTypes(context
        .getString(R.string.transactions_type_transfer), context.getResources()
        .getColor(R.color.transactions_type_transfer)));

    basicTypes.add(new BasicTransactionTypes(context
        .getString(R.string.transactions_type_default),
            context.getResources().getColor(R.color.transactions_type_default)));
  }

  @Override
  public String getItem(int position) {
    // getItem always returns null and getItemId always returns 0, so consumers of this adapter can
    // rely only on positions.
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public int getCount() {
    return basicTypes.size();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // A recycled row already has the layout, so it is inflated only when the list passes no view
    // to reuse.
    if (convertView == null) {
      view = inflater.inflate(R.layout.colour_code_detail_layout, null);
    }

    transactionsTypeTextView = (TextView) view
        .findViewById(R.id.colour_code_transactions_type);
    transactionsTypeView = (Button) view.findViewById(R.id.colour_code_colour);
    transactionsTypeTextView.setText(basicTypes.get(position).name);
    // colour holds a resolved colour value from getColor, not a resource id, so it goes straight
    // to setBackgroundColor.
    transactionsTypeView.setBackgroundColor(basicTypes.get(position).colour);

    return view;
  }

}
