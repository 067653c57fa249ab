/*
 * Abstract base for confirmation screens that formats a quote's exchange rate as a one-unit line
 * and manages the passcode dialog: a second request while a dialog is still tracked closes the
 * activity, and closing the dialog unlocks the screen and clears the tracking. It also inflates a
 * progress-only menu before the parent sets up its own menu.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.view.Menu;

import com.priverix.macman.sdk.model.interfaces.IQuoteResponse;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.MoneyUtilities;

import java.math.RoundingMode;
import java.util.Currency;

public abstract class MobileAccountManagementConfirmationActivity extends MobileAccountManagementActivity {

	protected String displayFXRate(IQuoteResponse quoteResponse) {
		// Symbols come from java.util.Currency for the device's default locale, so the same code
		// can show differently on different devices.
		String topupCurrencySymbol = Currency.getInstance(quoteResponse.getDestinationAmount().getCurrencyCode()).getSymbol();
		String sourceCurrencySymbol = Currency.getInstance(quoteResponse.getSourceAmount().getCurrencyCode()).getSymbol();

		return sourceCurrencySymbol + "1.00" + " = " + topupCurrencySymbol

				+ round(quoteResponse.getFxRate());

	}

	private String round(String amount) {
		int exchangeRatePrecision = 2;
		// FLOOR with two places means the shown rate is cut down, never rounded up.
		return MoneyUtilities.round(amount, exchangeRatePrecision, RoundingMode.FLOOR);
	}

	/**
	 * Shows the passcode dialog only if none has been shown yet; otherwise
	 * the activity is closed.
	 */
	@Override
	public void showPasscodeDialog() {
		if (passcodeDialog == null) {
			super.showPasscodeDialog();
		}
		else{
			finish();
		}
	}

	@Override
	public void passcodeDialogClosed() {
		protectScreenAndShowProgressIndicator(null, false);
		// The screen is unlocked before the reference is dropped; once it is null, the next
		// showPasscodeDialog call shows a new dialog instead of finishing.
		passcodeDialog = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.progress_with_no_refresh, menu);
		// Returning true keeps the menu displayed whatever the parent returns.
		super.onCreateOptionsMenu(menu);

		return true;
	}

}
