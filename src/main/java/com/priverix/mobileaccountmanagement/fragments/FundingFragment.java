/*
 * Lists stored cards as funding sources and starts screens to top up from a card, add a new card,
 * rename a card or delete one, refreshing the list when those return RESULT_OK. refresh either
 * fetches stored cards directly when multi-currency is enabled or loads top-up fees through
 * TopupFees first and fetches cards on success. The card count decides whether the stored-card
 * header and the add button in the list footer are shown. Deletion has two paths: with
 * multi-currency a DeleteCardActivity does the work; otherwise a DeleteCardDialogFragment returns
 * a nickname, a passcode dialog confirms it, and MAMClient deletes the card.
 */
package com.priverix.mobileaccountmanagement.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.AppClientOperation;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.macman.sdk.model.CardDetails;
import com.priverix.macman.sdk.model.StoredCard;
import com.priverix.macman.sdk.model.StoredCardsCollection;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.DateUtilities;
import com.priverix.mobileaccountmanagement.activities.DeleteCardActivity;
import com.priverix.mobileaccountmanagement.activities.MobileAccountManagementActivity;
import com.priverix.mobileaccountmanagement.activities.MultiCurrencyTopupAmount;
import com.priverix.mobileaccountmanagement.activities.RenameCardActivity;
import com.priverix.mobileaccountmanagement.activities.TopupWithExistingCard;
import com.priverix.mobileaccountmanagement.activities.TopupWithNewCard;
import com.priverix.mobileaccountmanagement.adapters.FundingSourceAdapter;
import com.priverix.mobileaccountmanagement.data.TopupFees;
import com.priverix.mobileaccountmanagement.interfaces.FeesCallBack;

/**
 * Displays current funding and allows adding a funding source or editing existing.
 */
public class FundingFragment extends BaseFragment implements FundingSourceAdapter.IContextMenuHandler {
    /**
     * The add button is hidden when the card count is exactly this value.
     */
    protected static final int MAXIMUM_NUMBER_OF_CARDS_ALLOWED = 5;
    
    private TextView storedCardHeader;
    private ListView fundingSourceList;
    private FundingSourceAdapter fundingAdapter;
    private Button addFundingSourceButton;
    /**
     * The in-flight getStoredCards request, kept so onFragmentHide can cancel it. It is nulled on
     * success and on error.
     */
    private AppClientOperation fundingSourceOp;
    /**
     * Set by refresh so the completion handlers know to turn off the progress indicator.
     */
    private boolean refreshing;
    /**
     * Built from the card last tapped for a top up and sent as a string extra.
     */
    private CardDetails cardDetails;
    /**
     * Request codes shared by startActivityForResult and the delete dialog's target-fragment
     * result, and matched in onActivityResult.
     */
    private static final int DELETE_CARD = 0;
    private static final int RENAME_CARD = 1;
    private static final int TOPUP = 2;

    {
        // Runs in the instance initializer, before any lifecycle callback, so the tab title and
        // options menu are set at construction.
        setTabTitleId(R.string.fundingTab);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.funding_fragment, container, false);
        errorMessage = (TextView) v.findViewById(R.id.errorMessage);
        storedCardHeader = (TextView) v.findViewById(R.id.storedCardHeader);
        
        fundingSourceList = (ListView) v.findViewById(R.id.fundingSourceList);
        fundingSourceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	StoredCard card = (StoredCard) fundingAdapter.getItem(position);
            	// Tapping an expired card does nothing; no top-up screen opens.
            	if (!DateUtilities.isDateExpired(card.getExpiryDate())) {
            		addFundsFromCard(card);
            	}
            }
        });
        
        // The footer is inflated with no parent and added before setAdapter, which older Android
        // versions require for list footers.
        View footerView = inflater.inflate(R.layout.footer_view, null);
        fundingSourceList.addFooterView(footerView);
        
        addFundingSourceButton = (Button) footerView.findViewById(R.id.addFundingSourceButton);
        addFundingSourceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewCard();
            }
        });

        // The fragment passes itself as the adapter's IContextMenuHandler.
        fundingAdapter = new FundingSourceAdapter(getParent(), this);
        fundingSourceList.setAdapter(fundingAdapter);
        return v;
    }

	protected void addNewCard() {
		Intent intent = new Intent(getParent().getApplicationContext(), TopupWithNewCard.class);
		// Passes the existing nicknames. Balances are added as a string only when multi-currency
		// is on.
		intent.putExtra("nicknames", fundingAdapter.storedCards().existingNickNames());
        if (getApplicationProperties().multi_currency_enabled) {
            intent.putExtra("balances", getParent().getBalanceManager().getBalances().toString());
        }
    	startActivity(intent);
		
	}

	private void getFundingSources() {
    	// The fragment itself is the error handler, so failures go to onAppClientError below.
    	fundingSourceOp = MAMClient.instance().getStoredCards(getActivity().getApplication(), new SuccessHandlers.OnGetStoredCardsComplete() {
			public void onSuccess(StoredCardsCollection result) {
				clearError();
				
    			fundingAdapter.addFundingSources(result);
    			// The count drives the footer layout. For example, 0 cards hides the header and
    			// shows "add new card"; 3 shows the header and "use new card"; 5 hides the button.
    			int numberOfCards = fundingAdapter.getCount();
    			
    			//if 0 cards, no stored cards header, add new card label
    			//if between 1 and 4 cards, display stored cards header and use new card label
    			//if 5 cards display stored cards header and do not display button
    			
    			if (numberOfCards == 0) {
					storedCardHeader.setVisibility(View.GONE);
					addFundingSourceButton.setVisibility(View.VISIBLE);
					addFundingSourceButton.setText(R.string.add_new_card);
				} else if (numberOfCards == MAXIMUM_NUMBER_OF_CARDS_ALLOWED) {
					addFundingSourceButton.setVisibility(View.GONE);
					storedCardHeader.setVisibility(View.VISIBLE);
					addFundingSourceButton.setText(R.string.use_new_card);	
				} else {
					storedCardHeader.setVisibility(View.VISIBLE);
					addFundingSourceButton.setVisibility(View.VISIBLE);
					addFundingSourceButton.setText(R.string.use_new_card);
				} 
    			if (refreshing) {
        			showProgressIndicator(false);
        		}
    			// Clearing the operation marks that no request is in flight, so onFragmentHide has
    			// nothing to cancel.
    			fundingSourceOp = null;
			}
    	}, this);
	}
    
    @Override
    public void onAppClientError(AppClientError error) {
        // After the base handling, the in-flight operation is cleared and the refresh indicator is
        // stopped.
        super.onAppClientError(error);
        fundingSourceOp = null;
        if (refreshing) {
        	showProgressIndicator(false);
        }
    }

    @Override
    public void refresh() {
    	// Re-enables the list and button and stops the activity spinner. This also undoes the lock
    	// that addFundsFromCard applied.
    	protectScreenAndShowBusySpinner(false);
    	// No refresh runs while the passcode dialog is showing.
    	if (!isPasscodeDialogVisible()) {
	    	clearError();
	    	refreshing = true;
	    	showProgressIndicator(true);
	    	// for multi-currency don't need to go get the fees
	    	if (getApplicationProperties().multi_currency_enabled) {
	    		getFundingSources();
	    	// get latest fees then get funding sources
	    	} else {
	    		getFees();
	    	}
    	}
    }

	private void getFees() {
        // Fee failures go to this fragment's error handler, and stored cards are then not fetched.
        TopupFees.instance().getFees(getActivity().getApplication(), new FeesCallBack(){
            @Override
            public void onSuccess() {
            	// Clears any shown error text before the card fetch begins.
            	showError("");
            	getFundingSources();
            }
        }, this);
	}
	
	/**
	 * Passing true disables the add button and card list and shows the host's spinner; false
	 * reverses both. This casts the host to MobileAccountManagementActivity.
	 */
	private void protectScreenAndShowBusySpinner(boolean disableScreen) {
		addFundingSourceButton.setEnabled(!disableScreen);
		fundingSourceList.setEnabled(!disableScreen);
    	((MobileAccountManagementActivity) getActivity()).showProgressIndicator(disableScreen);
	}

	@Override
	public void addFundsFromCard(StoredCard card) {
		// The screen stays locked until the TOPUP result arrives in onActivityResult.
		protectScreenAndShowBusySpinner(true);
		
		cardDetails = new CardDetails(card.getNickname());
		cardDetails.setCardType(card.getCardType());
		// The card's expiry string is converted from month/year form into the date that
		// CardDetails holds.
		cardDetails.setExpiryDate(DateUtilities.getDateFromMonthYearFormat(card.getExpiryDate()));
		cardDetails.setNickname(card.getNickname());
    	cardDetails.setPan(card.getPanDigits());
    	Intent intent;
    	// for multi-currency start activity where amount can be entered
    	if (getApplicationProperties().multi_currency_enabled) {
    		intent = new Intent(getParent(),MultiCurrencyTopupAmount.class);
    		intent.putExtra("balances", getParent().getBalanceManager().getBalances().toString());
    	} else {
    		intent = new Intent(getParent(),TopupWithExistingCard.class);
    	}
    	intent.putExtra("cardDetails", cardDetails.toString());
    	// The result arrives with code TOPUP, which unlocks the screen whatever the outcome.
    	startActivityForResult(intent, TOPUP);
	}
	
	@Override
	public void renameCard(StoredCard card) {
		Intent intent = new Intent(getParent(),RenameCardActivity.class);
		intent.putExtra("cardDetails", card.toString());
		// Sends the current nicknames along with the card.
		intent.putExtra(RenameCardActivity.STORED_CARDS_ARRAY, fundingAdapter.storedCards().existingNickNames());
		startActivityForResult(intent, RENAME_CARD);
	}

	@Override
	public void deleteCard(StoredCard card) {
		// for multi-currency start delete card activity to handle entering passcode to confirm deletion of card
    	if (getApplicationProperties().multi_currency_enabled) {
    		Intent intent = new Intent(getParent(),DeleteCardActivity.class);
    		intent.putExtra("cardDetails", card.toString());
    		startActivityForResult(intent, DELETE_CARD);
    	// for non multi-currency use existing delete card dialog fragment
    	} else {
    		DeleteCardDialogFragment fragment = DeleteCardDialogFragment.newInstance(card.getNickname(), card.getPanDigits(), getString(R.string.delete_card_label));
    		// Setting the target fragment routes the dialog's result to onActivityResult with
    		// DELETE_CARD.
    		fragment.setTargetFragment(this, DELETE_CARD);
    		fragment.show(getFragmentManager(), "DELETECARD");
    	}
		
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    switch(requestCode) {
	        case DELETE_CARD:
	        	if (resultCode == Activity.RESULT_OK) {
		        	// for multi-currency card has already been deleted from card delete activity
		        	if (getApplicationProperties().multi_currency_enabled) {
		        		refresh();
		        	// for non multi-currency issue delete card request using nick name returned from card delete dialog
		        	} else {
		        	    // In this path the card has not been deleted yet. The nickname from the
		        	    // dialog goes through passcode confirmation before the request is sent.
		        	    showPasscodeDialog(data.getStringExtra("nickName"));
		        	}
	        	}
	            break;
	        case RENAME_CARD:
	        	if (resultCode == Activity.RESULT_OK) {
		        	refresh();
	        	}
	            break;
	        case TOPUP:
	        	// resets the screen from where startActivityForResult was called.
	        	protectScreenAndShowBusySpinner(false);
	        	
				// Only a successful top up triggers a reload of the cards.
				if (resultCode == Activity.RESULT_OK) {
					refresh();
				}
	        	break;
	    }
	}

    /**
     * Shows passcode dialog to confirm passcode before deleting a card.
     *
     * @param nickName  Nick name of card.
     */
    private void showPasscodeDialog(final String nickName) {

        // Passes null as the first argument.
        getParent().showPasscodeDialog(null, new PasscodeDialogFragment.PasscodeDialogFragmentListener() {

            @Override
            public void passcodeEntered(String passcode) {
                // The entered passcode is not forwarded; entering it only gates the delete
                // request.
                deleteCard(nickName);
            }

            @Override
            public void passcodeBlocked() {
                // A blocked passcode sends the user to sign-in instead of deleting.
                displaySignInActivity();
            }

            @Override
            public void forgottenPasscode() {
                getParent().forgottenPasscode();
            }

        }, new PasscodeDialogFragment.PasscodeDialogDismissListener() {
            // Nothing needs doing when the dialog closes on its own.
            @Override
            public void passcodeDialogClosed() {
            }
        });
    }


    /**
     * Sends a request to the server to delete a card.
     *
     * @param nickName   Nick name of card.
     */
    private void deleteCard(final String nickName) {

    	SuccessHandlers.OnDeleteStoredCardComplete successHandler = new SuccessHandlers.OnDeleteStoredCardComplete() {
            public void onSuccess() {
            	clearError();
                // Closes the passcode dialog, confirms the deletion, then reloads the list.
                getParent().unregisterPasscodeListenersAndCloseDialog();
                showMessageDialog(getString(R.string.card_deleted), getString(R.string.delete_card_label));
                refresh();
			}
        };

		// On failure, the passcode dialog is closed, an error is shown and the failure is logged;
		// the list is not refreshed.
		MAMClient.instance().deleteStoredCard(getActivity().getApplication(), nickName, successHandler, new AppClientErrorHandler() {
            @Override
            public void onAppClientError(AppClientError error) {
                // The passcode dialog is closed and the failure shown; no refresh follows.
                getParent().unregisterPasscodeListenersAndCloseDialog();
                showError(getString(R.string.delete_card_failed));
                if (error instanceof SystemError) {
                    Crashlytics.logException(((SystemError) error).getThrowable());
                } else if (error instanceof ServerError) {
                    Crashlytics.log(((ServerError) error).getServerErrorDetail());
                }
            }
        });
    }

    @Override
    public void onFragmentShow() {
        super.onFragmentShow();
        // Returns before refreshing if the fragment has no parent activity yet.
        if (getParent() == null) {
            return;
        }
        refresh();
    }
    
    @Override
    public void onFragmentHide() {
    	// Cancels only a card fetch that is still pending.
    	if (fundingSourceOp != null) {
    		fundingSourceOp.cancel();
    	}
    	// for non multi-currency cancel fee requests
    	if (!getApplicationProperties().multi_currency_enabled) {
    		// Fees are only requested when multi-currency is off, so only then is there a fee
    		// request to cancel.
    		TopupFees.instance().cancelOperation();
    	}
    }
}
