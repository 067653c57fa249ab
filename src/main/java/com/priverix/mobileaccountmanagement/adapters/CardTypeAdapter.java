/*
 * Feeds a list of CardType objects to a spinner, using one layout for the closed spinner and
 * another for its drop-down rows.
 */
package com.priverix.mobileaccountmanagement.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.data.CardType;

import java.util.List;

//This list adapter is used for retrieving the card types.
public class CardTypeAdapter extends ArrayAdapter<CardType> {

    private List<CardType> cardtypes;

    public CardTypeAdapter(Context context, List<CardType> cardtypes) {
        super(context, R.layout.spinner_item_layout, cardtypes);
        this.cardtypes = cardtypes;
        setDropDownViewResource(R.layout.spinner_dropdown_item_layout);
    }

    @Override
    public int getCount() {
        return cardtypes.size();
    }

    @Override
    public CardType getItem(int position) {
        return cardtypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers cannot tell items apart by id and must use the
        // position or getItem instead.
        return 0;
    }

}
