/*
 * Topup amount entry screen, fed by card details and balances passed as JSON strings in the
 * intent. The "from" spinner holds only the MAIN balance's currency, while the "to" spinner lists
 * the currency of each MAIN_ balance and preselects the main one. Typing in one amount field
 * clears the other, and validation requires exactly one non-zero amount. On continue the amount is
 * converted to sub-units, a topup quote is requested through MAMClient, and on success
 * TopupConfirmationActivity is started for a result; OK is passed back to this screen's caller,
 * while cancel unlocks the screen for another try.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.macman.sdk.impl.model.BalanceCollectionImpl;
import com.priverix.macman.sdk.impl.model.MoneyImpl;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.Balance;
import com.priverix.macman.sdk.model.CardDetails;
import com.priverix.macman.sdk.model.TopupQuoteRequest;
import com.priverix.macman.sdk.model.TopupQuoteResponse;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.MoneyUtilities;
import com.priverix.mobileaccountmanagement.adapters.CurrencyFilterListAdapter;
import com.priverix.mobileaccountmanagement.customcontrols.TopupAmountField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class MultiCurrencyTopupAmount extends MobileAccountManagementActivity {

	/**
	 * Matched in onActivityResult to recognise the confirmation screen's answer.
	 */
	private static final int TOPUP_CONFIRMATION_ACTIVITY_REQUEST_CODE = 1;

	private TopupAmountField amountFieldFrom;
	private TopupAmountField amountFieldTo;
	private Spinner currencyCodeFromSpinner;
	private Spinner currencyCodeToSpinner;
	private BalanceCollectionImpl balances;
	private CardDetails cardDetails;
	/**
	 * Maps currency code to MAIN_ balance code; it backs the "to" spinner and turns the selected
	 * currency into the destination code for the quote. It is filled from a TreeMap, so its keys
	 * stay sorted.
	 */
	private Map<String, String> currencyMap = new LinkedHashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_currency_add_money);
		// Extras must be parsed before setup, because the spinners are filled from the parsed
		// balances.
		getExtras();
		setup();
	}

	@Override
	protected void storeMainLayoutView() {
		content_layout = findViewById(R.id.rootLayout);
	}

	private void getExtras() {
		ObjectMapper customMapper = new CustomObjectMapper();
		try {
			// A missing extra or unparsable JSON is only logged and leaves the field null; a null
			// balances makes both populate methods return early, so the spinners get no adapter.
			cardDetails = customMapper.readValue(getIntent().getExtras().getString("cardDetails"), CardDetails.class);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		try {
			balances = customMapper.readValue(getIntent().getExtras().getString("balances"), BalanceCollectionImpl.class);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	private void setup() {
		amountFieldTo = (TopupAmountField) findViewById(R.id.amount_to);
		amountFieldFrom = (TopupAmountField) findViewById(R.id.amount_from);
		LinearLayout multicurrencyLayoutTo = (LinearLayout) findViewById(R.id.multicurrency_layout_to);
		LinearLayout multicurrencyLayoutFrom = (LinearLayout) findViewById(R.id.multicurrency_layout_from);
		currencyCodeToSpinner = (Spinner) findViewById(R.id.currency_code_to);
		currencyCodeFromSpinner = (Spinner) findViewById(R.id.currency_code_from);
		// Both spinners must be filled before the "from" spinner's first item is read below.
		populateToFilter();
		populateFromFilter();
		multicurrencyLayoutTo.setVisibility(View.VISIBLE);
		multicurrencyLayoutFrom.setVisibility(View.VISIBLE);
		amountFieldFrom.setVisibility(View.VISIBLE);
		amountFieldTo.setPrompt(R.string.amount_to_topup_multicurrency);
		amountFieldFrom.setPrompt(R.string.amount_to_topup_multicurrency);
		// The "from" filter is set once from its single entry; the spinner is made non-clickable,
		// so that currency does not change.
		amountFieldFrom.setCurrencyInputFilter((String) currencyCodeFromSpinner.getItemAtPosition(0));
		currencyCodeFromSpinner.setClickable(false);
		setTextViewsToggle();
		setHint(R.string.topup_hint);
		Button button = (Button) findViewById(R.id.button_continue);
		button.setOnClickListener(new View.OnClickListener() {

			private String transferAmountCode() {
				// The quoted currency follows whichever field was used: the "from" currency when
				// the "to" field is empty, otherwise the selected "to" currency.
				Spinner transferAmountCodeSpinner = amountFieldTo.isEmpty() ? currencyCodeFromSpinner : currencyCodeToSpinner;

				return transferAmountCodeSpinner.getSelectedItem().toString();
			}

			@Override
			public void onClick(View v) {
				if (isValid()) {

					protectScreenAndShowProgressIndicator(findViewById(R.id.content_layout), true);
					// isValid has ensured exactly one field holds an amount, so this picks that
					// field; the flag is true when the "to" field was used.
					TopupAmountField topup = amountFieldTo.isEmpty() ? amountFieldFrom : amountFieldTo;
					showTopupSummary(topup, transferAmountCode(), !amountFieldTo.isEmpty());
				}
			}

		});
		currencyCodeToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each newly chosen "to" currency resets that field's input filter.
				amountFieldTo.setCurrencyInputFilter((String) parent.getItemAtPosition(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	@Override
	public void onBackPressed() {
		returnResultToCallingActivity(RESULT_CANCELED);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.progress_with_no_refresh, menu);

		return true;
	}

	private void populateFromFilter(){
		if(balances==null){
			return;
		}
		// Produces one entry mapping the MAIN balance's currency to the code of the MAIN_ balance
		// in that currency, or null if there is none. Example: MAIN in USD plus MAIN_ balances in
		// EUR and USD gives {USD -> the USD MAIN_ code}.
		Map<String,String> currencyMapFrom = new TreeMap<String,String>();
		Map<String,String> sortedCurrencyMap = new TreeMap<String,String>();
		String mainCurrency="";
		for(Balance balance:balances.getBalances()){
			if("MAIN".equals(balance.getCode())){
				mainCurrency=balance.getCurrency();

			}
			// The null check guards startsWith; the MAIN test needs none because equals is called
			// on the literal.
			if(balance.getCode() !=null && balance.getCode().startsWith("MAIN_")){
				// Keyed by currency, so a later MAIN_ balance in the same currency replaces an
				// earlier one.
				sortedCurrencyMap.put(balance.getCurrency(),balance.getCode());

			}
		}
		currencyMapFrom.put(mainCurrency,sortedCurrencyMap.get(mainCurrency));
		currencyCodeFromSpinner.setAdapter(new CurrencyFilterListAdapter(MultiCurrencyTopupAmount.this,currencyMapFrom));
	}

	private void populateToFilter(){
		if(balances==null){
			return;
		}

		// Clearing first keeps a repeated call from mixing in stale currencies.
		currencyMap.clear();
		Map<String,String> currencyMapTo = new TreeMap<String,String>();
		Map<String,String> sortedCurrencyMap = new TreeMap<String,String>();
		String mainCurrency="";
		for(Balance balance:balances.getBalances()){
			if("MAIN".equals(balance.getCode())){
				mainCurrency=balance.getCurrency();

			}
			if(balance.getCode() !=null && balance.getCode().startsWith("MAIN_")){
				sortedCurrencyMap.put(balance.getCurrency(),balance.getCode());

			}
		}
		currencyMap.putAll(sortedCurrencyMap);
		currencyMapTo.put(mainCurrency,currencyMap.get(mainCurrency));
		currencyCodeToSpinner.setAdapter(new CurrencyFilterListAdapter(MultiCurrencyTopupAmount.this, currencyMap));
		// The position is found in the sorted key order. Example: keys [EUR, GBP, USD] with main
		// USD select position 2.
		Integer positionOfItem = new ArrayList<String>(currencyMap.keySet()).indexOf(mainCurrency);
		currencyCodeToSpinner.setSelection(positionOfItem);
	}

	private void setTextViewsToggle() {
		amountFieldTo.setFieldListener(new TopupAmountField.TopupAmountFieldListener() {
			@Override
			public void enteredAmountHasChanged() {
				// Clearing the other field whenever this one has text keeps the two amounts from
				// both being filled after normal typing.
				if (!amountFieldTo.toString().equals("")) {
					amountFieldFrom.setText("");
				}
			}

		});
		amountFieldFrom.setFieldListener(new TopupAmountField.TopupAmountFieldListener() {

			@Override
			public void enteredAmountHasChanged() {
				if (!amountFieldFrom.toString().equals("")) {
					amountFieldTo.setText("");
				}
			}

		});
		amountFieldFrom.OnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When a non-empty field loses focus, the control pads its text with zeros
				// according to the selected currency.
				if (!hasFocus) {
					if (!amountFieldFrom.isEmpty()) {
						amountFieldFrom.addSignificantZeros((String) currencyCodeFromSpinner.getSelectedItem());
					}
				}
			}
		});
		amountFieldTo.OnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (!amountFieldTo.isEmpty()) {
						amountFieldTo.addSignificantZeros((String) currencyCodeToSpinner.getSelectedItem());
					}
				}
			}
		});
	}

	private void setHint(int resourceId) {
		amountFieldTo.setHint(resourceId);
		amountFieldFrom.setHint(resourceId);
	}

	public void showError(String message) {
		TextView errorMessage = (TextView) findViewById(R.id.errorMessage);
		// An empty message hides the view, so the successful path in isValid removes an earlier
		// error.
		errorMessage.setVisibility(message.length() == 0 ? View.GONE : View.VISIBLE);
		errorMessage.setText(message);
	}

	private boolean isValid() {

		String errorMessage = "";
		// exactly one of the two amount fields has to be filled in
		boolean isValid = amountFieldTo.isEmpty() ^ amountFieldFrom.isEmpty();
		if (!isValid) {
			if (amountFieldTo.isEmpty() && amountFieldFrom.isEmpty()) {
				shakeView(amountFieldTo);
				shakeView(amountFieldFrom);
			}
			else {
				// This point is reached only when both fields are filled, so
				// amountFieldTo.isEmpty() is false and the "from" field is shaken.
				shakeView(amountFieldTo.isEmpty() ? amountFieldTo : amountFieldFrom);
			}
			errorMessage = getString(R.string.value_cannot_be_empty);
		}
		else {
			isValid = false;
			// A lone "." passes the emptiness test but is no number, so it is rejected separately.
			boolean amountFromIsPoint = amountFieldFrom.toString().equalsIgnoreCase(".");
			boolean amountToIsPoint = amountFieldTo.toString().equalsIgnoreCase(".");

			if (amountFromIsPoint || amountToIsPoint) {
				shakeView(amountToIsPoint ? amountFieldTo : amountFieldFrom);
				errorMessage = getString(R.string.invalid_topup_value);
			}
			else if (amountFieldFrom.getValue() == 0 && amountFieldTo.getValue() == 0) {
				// The non-empty field is the one shaken here.
				shakeView(amountFieldTo.isEmpty() ? amountFieldFrom : amountFieldTo);
				errorMessage = getString(R.string.invalid_topup_value);
			}

			else
				isValid = true;
		}
		showError(errorMessage);
		return isValid;
	}



	public void showTopupSummary(TopupAmountField topupAmount, String transferAmountCode, final boolean isBaseCurrency) {

		// Converts the selected "to" currency into the MAIN_ balance code used as the quote's
		// destination.
		String destinationCode=currencyMap.get(currencyCodeToSpinner.getSelectedItem());
		// The amount is divided by MoneyUtilities' sub-unit size for the quoted currency, rounded
		// up and cast to int. Example: if that size is 0.01, then 12.34 becomes 1234.
		int amountInSubUnits = (int) MoneyUtilities.roundUp(topupAmount.value().floatValue()
				/ MoneyUtilities.subUnitCurrency(transferAmountCode, MultiCurrencyTopupAmount.this));
		TopupQuoteRequest request = new TopupQuoteRequest(cardDetails.getCardType(), new MoneyImpl(amountInSubUnits, transferAmountCode), destinationCode);
		// The screen locked in onClick stays locked until the error handler or onActivityResult
		// releases it.
		MAMClient.instance().getTopupQuote(getApplication(), request, new SuccessHandlers.OnGetTopupQuote() {
			@Override
			public void onSuccess(TopupQuoteResponse response) {
				Intent i = new Intent(MultiCurrencyTopupAmount.this, TopupConfirmationActivity.class);
				i.putExtra("cardTypeName", getIntent().getStringExtra("cardType"));
				i.putExtra("cardDetails", cardDetails.toString());
				i.putExtra("topupQuoteResponse", response.toString());
				// Tells the confirmation screen whether the amount was entered in the "to" field.
				i.putExtra("isBaseCurrency", isBaseCurrency);
				i.putExtra("cardTypeName", getIntent().getStringExtra("cardTypeName"));
				startActivityForResult(i, TOPUP_CONFIRMATION_ACTIVITY_REQUEST_CODE);
			}
		}, new AppClientErrorHandler() {

			@Override
			public void onAppClientError(AppClientError appClientError) {
				// The error is logged, the screen unlocked and the server's message (or a generic one) shown.
				protectScreenAndShowProgressIndicator(findViewById(R.id.content_layout), false);
				String message = appClientError instanceof ServerError ? ((ServerError) appClientError).getServerMessage() : null;
				showError(message != null ? message : getString(R.string.unable_to_complete_server_request));
				// A SystemError logs its throwable, a ServerError logs only its detail text, and
				// any other error is shown but not logged.
				if (appClientError instanceof SystemError) {
					Crashlytics.logException(((SystemError) appClientError).getThrowable());
				}
				else if (appClientError instanceof ServerError) {
					Crashlytics.log(((ServerError) appClientError).getServerErrorDetail());
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		switch (requestCode) {

		case TOPUP_CONFIRMATION_ACTIVITY_REQUEST_CODE:
			switch (result) {
			// A confirmed topup is passed on to this screen's caller; a cancel or any other result
			// unlocks the screen so the amount can be edited and retried.
			case RESULT_OK:
				returnResultToCallingActivity(RESULT_OK);
				break;
			case RESULT_CANCELED:
				protectScreenAndShowProgressIndicator(findViewById(R.id.content_layout), false);
				break;
			default:
				protectScreenAndShowProgressIndicator(findViewById(R.id.content_layout), false);
			}
			break;
		}
	}

}
