package com.priverix.mobileaccountmanagement.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.priverix.macman.sdk.model.CardDetails;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.MoneyUtilities;
import com.priverix.mobileaccountmanagement.fragments.TopupDialogFragment;

/**
 *
 * This abstract class is used as the base class for topups. Calling
 * {@link #askUserForTopUpAmount(boolean, boolean, String)} shows a {@link TopupDialogFragment} asking
 * the user how much they would like to top up. If the user cancels the dialog the extending class is
 * informed via {@link #topupAmountDialogCancelled()}.
 * <br/>
 * Once the topup amount is entered {@link #showConfirmationActivity()} is called, which starts the
 * {@link SingleTopupConfirmationActivity} for result with the {@link CardDetails} passed as an extra.
 */
public abstract class Topup extends MobileAccountManagementActivity {

	/**
	 * This is the argument key for the debit card flag passed to TopupDialogFragment.
	 */
	public static final String IS_DEBIT_CARD = "IS_DEBIT_CARD";

	/** Request code for the 3D secure activity {@link ThreeDSecure} */
	protected static final int THREE_D_SECURE_REQUEST_CODE = 0;
	/** Call back request code for the topup confirmation activity */
	public static final int TOPUP_CONFIRMATION_REQUEST_CODE = 1;
	/** Call back request code for the multi-currency topup amount */  
	protected static final int TOPUP_MC_AMOUNT_REQUEST_CODE = 2;
	
	/** The class that holds the information about the users card details */
	protected CardDetails cardDetails;
	
	private FragmentManager fragmentManager;
	private TopupDialogFragment topupDialog = null;

	/**
	 * Set up the fragment manager
	 * @param savedInstanceState Bundle object passed to {@link Activity#onCreate(Bundle)}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for showing the topup dialog later.
		fragmentManager = getFragmentManager();
	}

	/**
	 * This method is designed to be called from extending classes when performing a topup.
	 * It shows the dialog asking the user for the topup amount.
	 *
	 * @param isDebit whether the card is a debit card
	 * @param newCard whether a new card is being used
	 * @param welcomePhrase not used
     */
	protected void askUserForTopUpAmount(boolean isDebit,
			boolean newCard, String welcomePhrase) {
			// Only the single currency dialog is shown. welcomePhrase is not passed on.
			singleCurrencyTopupAmount(isDebit, newCard);
	}

	/*
	 * This custom dialog is used to prompt the user to enter the amount they wish to add to their card when only one 
	 * currency is being used.
	 */
	private void singleCurrencyTopupAmount(boolean isDebitCard, boolean isNewCard) {
		topupDialog = new TopupDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putBoolean(Topup.IS_DEBIT_CARD, isDebitCard);
		topupDialog.setArguments(bundle);
		
		 topupDialog.setListener(new TopupDialogFragment.TopupDialogFragmentListener() {
			// This starts as true, so any close of the dialog counts as a cancel unless a positive
			// amount has been confirmed first.
			private boolean dialogCancelledByUser = true;			
			@Override
			public void onFinishedDialog() {
				if(dialogCancelledByUser){
					topupAmountDialogCancelled();
				}
			}
			
			@Override
			public void singleCurrencyConfirmation(int amount, float fee) {
				// An amount of zero or less leaves the flag true. The dialog is dismissed and then
				// reported as cancelled.
				if (amount > 0) {
					dialogCancelledByUser = false;
					String currencyCode = getString(R.string.currency_code);
					// Amount and fee are divided by the multiplier and truncated toward zero by
					// the int cast. For example, a multiplier of 0.01 turns 25 into 2500.
					double currencyMultiplier = MoneyUtilities.subUnitCurrency(currencyCode, Topup.this);
					// cardDetails is never assigned in this class. Extending classes must set it
					// before an amount is confirmed.
					cardDetails.setAmount((int) (amount/currencyMultiplier), currencyCode);
					cardDetails.setFee((int) (fee/currencyMultiplier), currencyCode);
					showConfirmationActivity();
				}
				// The dialog is dismissed in both cases, after the confirmation activity has been
				// started.
				dismissDialog();
			}
		});

		// The tag identifies the dialog within the fragment manager.
		topupDialog.show(fragmentManager, "add_money_popup");
	}

	/**
	 * This method is called to display the confirmation activity. The card details are passed
	 * as a string extra and the activity is started for result with
	 * {@link #TOPUP_CONFIRMATION_REQUEST_CODE}.
	 */
	protected void showConfirmationActivity() {
		Intent intent = new Intent(Topup.this, SingleTopupConfirmationActivity.class);
		// The card details travel as their toString form under the "cardDetails" key.
		intent.putExtra("cardDetails", cardDetails.toString());
		startActivityForResult(intent, TOPUP_CONFIRMATION_REQUEST_CODE);
	}

	/**
	 * If the result has been cancelled remove the dialog fragment from the UI and finish; a
	 * successful top-up is passed on to the calling activity.
	 * 
	 * @param requestCode indicates the calling activity associated with this result
	 * @param resultCode indicates if the calling activity result because of OK being pressed or CANCEL
	 * @param data the data from the calling activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If result code indicates that the activity has been cancelled remove fragment from UI
		if (resultCode == Activity.RESULT_CANCELED) {
			// Cancelled and OK results are handled here. Other results are ignored at this level.
			dismissDialog();
			finish();
		} else if (resultCode == Activity.RESULT_OK) {
			returnResultToCallingActivity(Activity.RESULT_OK);
		}
	}

	private void dismissDialog() {
		if (topupDialog != null) {
			topupDialog.dismiss();
			// Clearing the reference makes a second dismiss a no-op.
			topupDialog = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept in optionsMenu so the progress item can be reached later.
		this.optionsMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.progress_with_no_refresh, menu);
		return true;
	}
	
	/**
	 * Display a message dialog with the topup dialog title.
	 *
	 * @param message The message to display in the message dialogue.
	 */

	protected void showMessageDialog(String message) {
		showMessageDialog(message, getString(R.string.topup_dialog_title));
	}

	/** 
	 * Shows a success or failure message for the topup and finishes the activity in either case.
	 * 
	 * @param statusCode the status of the topup, "S" for success
	 */
	protected void checkTopupStatusCodeAndAlwaysFinishActivity(String statusCode) {
		// The match is exact and case-sensitive against "S". Any other value is a failure, and a
		// null status code throws.
		if (statusCode.equals("S")) {
			showMessageDialogAndFinishActivity(getString(R.string.topup_was_successful), 
					getString(R.string.topup_dialog_title));
		} else {
			showMessageDialogAndFinishActivity(getString(R.string.topup_has_failed),
					getString(R.string.topup_dialog_title));
 		}
	}

	/**
	 * Handles the status of a topup.
	 * <br/>
	 * On success a success message is shown and the activity is finished.
	 * <br/>
	 * Otherwise a failure message is shown and the activity stays open.
	 *
	 * @param statusCode the status of the topup, "S" for success
	 */
	protected void checkTopupStatusCodeAndFinishActivityOnSuccess(String statusCode) {
		if (statusCode.equals("S")) {
 			showMessageDialogAndFinishActivity(getString(R.string.topup_was_successful),
					getString(R.string.topup_dialog_title));
		} else {
			// The failure message does not finish the activity.
			showMessageDialog(getString(R.string.topup_has_failed));
		}
	}

	/**
	 * Called when the user has cancelled the {@link TopupDialogFragment} shown by
	 * {@link #askUserForTopUpAmount(boolean, boolean, String)} so that the extending class can
	 * decide whether to finish or not.
	 */
	protected abstract void topupAmountDialogCancelled();
}
