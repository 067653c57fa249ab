/*
 * Shows stored cards as rows with a nickname, an expiry notice and a menu button whose popup
 * offers add, edit and delete. Cards come from a StoredCards wrapper that starts as an empty
 * collection and is replaced wholesale by addFundingSources, which then asks the list to redraw.
 * Menu choices are not acted on here: cardMenuAction hands the chosen card to the
 * IContextMenuHandler given at construction.
 */
package com.priverix.mobileaccountmanagement.adapters;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.priverix.macman.sdk.model.StoredCard;
import com.priverix.macman.sdk.model.StoredCardsCollection;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.DateUtilities;
import com.priverix.mobileaccountmanagement.data.StoredCards;

import java.util.ArrayList;
import java.util.List;

/*
	This adapter is used when displaying a list of funding sources to the user.
	It also handles the click event on the context menu.
*/
public class FundingSourceAdapter extends BaseAdapter {

    private Context _context;
    private IContextMenuHandler contextMenuHandler;
    /**
     * Starting with an empty collection rather than null lets getCount return 0 and the list
     * render before any cards have been supplied.
     */
    private StoredCards _storedCards = new StoredCards(new StoredCardsCollection() {
        @Override
        public List<StoredCard> getStoredCards() {
            return new ArrayList<>();
        }

        @Override
        public StoredCard getCardAt(int i) {
            return null;
        }

        @Override
        public int getNumberOfCards() {
            return 0;
        }
    });


    public FundingSourceAdapter(Context context, IContextMenuHandler contextMenuHandler) {
        this.contextMenuHandler = contextMenuHandler;
        _context = context;
    }

    @Override
    public int getCount() {
        return _storedCards.getNumberOfCards();
    }

    @Override
    public Object getItem(int position) {
        return _storedCards.getCardAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change meaning when the card collection is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View root;

        // Recycled rows keep their old state, so the expired prompt is hidden first and shown
        // again below only when this card has expired.
        root = (convertView == null) ? View.inflate(_context, R.layout.stored_card_view, null) : convertView;
        //Check if card is expired

        ((TextView) root.findViewById(R.id.stored_card_expired_prompt)).setVisibility(View.GONE);
        final TextView cardView = (TextView) root.findViewById(R.id.stored_card_name);
        // The expiry result is held in a final local so the click listener below sees the value
        // for this card at bind time.
        final boolean cardExpired = DateUtilities.isDateExpired(_storedCards.getCardAt(position).getExpiryDate());

        if (cardExpired) {
            ((TextView) root.findViewById(R.id.stored_card_expired_prompt)).setVisibility(View.VISIBLE);
        }
        cardView.setText(_storedCards.getCardAt(position).getNickname());

        // A new click listener is set on every bind, replacing the one a recycled row held, so
        // position and cardExpired refer to the card now shown.
        final ImageView contextMenu = (ImageView) (root.findViewById(R.id.contextMenu));

        //On click of the context menu, show the dialog
        contextMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(_context, view);
                popupMenu.getMenuInflater().inflate(R.menu.contextmenu, popupMenu.getMenu());

                //Disable the add parameter if the card is expired.
                if (cardExpired) {
                    popupMenu.getMenu().findItem(R.id.add).setEnabled(false);
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Returning the result tells PopupMenu whether the click was consumed.
                        return cardMenuAction(position, item);
                    }
                });
                popupMenu.show();
            }
        });
        return root;
    }

    /**
     * Maps the menu item id to a handler call for the card at the given position; unknown ids
     * return false so the event is left unhandled.
     */
    private boolean cardMenuAction(int position, MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.add: {
                contextMenuHandler.addFundsFromCard(_storedCards.getCardAt(position));
                return true;
            }
            case R.id.edit: {
                contextMenuHandler.renameCard(_storedCards.getCardAt(position));
                return true;
            }
            case R.id.delete: {
                contextMenuHandler.deleteCard(_storedCards.getCardAt(position));
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public void addFundingSources(StoredCardsCollection cardsCollection) {
        _storedCards = new StoredCards(cardsCollection);
        notifyDataSetChanged();
    }

    public StoredCards storedCards() {
        return _storedCards;
    }

    public interface IContextMenuHandler {

        void deleteCard(StoredCard card);
        void renameCard(StoredCard card);
        void addFundsFromCard(StoredCard card);
    }
}
