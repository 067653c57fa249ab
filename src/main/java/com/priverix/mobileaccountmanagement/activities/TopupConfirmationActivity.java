package com.priverix.mobileaccountmanagement.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.macman.sdk.impl.model.MoneyImpl;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.CardDetails;
import com.priverix.macman.sdk.model.CardPaymentResult;
import com.priverix.macman.sdk.model.PaymentCard;
import com.priverix.macman.sdk.model.TopupQuoteResponse;
import com.priverix.macman.sdk.model.TopupRequest;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.MoneyUtilities;
import com.priverix.mobileaccountmanagement.customcontrols.CardNumberInformationField;
import com.priverix.mobileaccountmanagement.customcontrols.TextInformationField;
import com.priverix.mobileaccountmanagement.data.CardType;
import com.priverix.mobileaccountmanagement.data.CardTypesAllowed;
import com.priverix.mobileaccountmanagement.fragments.MessageDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The confirmation screen for a topup. It shows the card and amount details read from the intent
 * and leads to the passcode dialog or an OK result.
 */
public class TopupConfirmationActivity extends Confirmation {
	private TextInformationField nameOnCard, startDate, endDate, nickname, cardType;
	private CardNumberInformationField cardNumber;
	private String cardTypeName;

	/**
	 * Static, so it is shared by every instance. Each getExtras call overwrites it, and a parse
	 * failure keeps whatever an earlier instance left.
	 */
	public static TopupQuoteResponse topupQuoteResponse;

	/**
	 * Display the topup confirmation screen, reading the card details and topup quote from the
	 * intent and populating the fields.
	 *
	 * @param savedInstanceState passed from the Android OS to tell us how far the application
	 * got between being killed by the OS to free up resources.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.topup_confirmation);

		nameOnCard = (TextInformationField) findViewById(R.id.name_on_card);
		cardNumber = (CardNumberInformationField) findViewById(R.id.card_number);
		startDate = (TextInformationField) findViewById(R.id.start_date);
		endDate = (TextInformationField) findViewById(R.id.end_date);
		nickname = (TextInformationField) findViewById(R.id.card_nickname);
		cardType = (TextInformationField) findViewById(R.id.card_type);
		// getExtras must run before populateFields, because every field reads card_details or
		// topupQuoteResponse.
		getExtras();
		populateFields();
	}


	private void populateFields() {
		//************* DATES AND NICKNAME **********
		showStartDate();
		
			if(isNewCard()){
				showNewCardDetails();
			}
			else {
				showStoredCardDetails();
			}

		/* Amount details: the topup quote when multi-currency is enabled, otherwise the card details amount and fee */
		if (getApplicationProperties().multi_currency_enabled) {
			// The multi-currency amount block is placed below line1.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.mc_amount_details).getLayoutParams();
			lp.addRule(RelativeLayout.BELOW, R.id.line1);
			findViewById(R.id.mc_amount_details).setLayoutParams(lp);

			TextInformationField sourceLabel = (TextInformationField) findViewById(R.id.sourceLabel);
			// The currency code is appended to the layout prompt, e.g. "(GBP)". This runs once per
			// onCreate, so it is not repeated.
			sourceLabel.setPrompt(sourceLabel.prompt() + " (" + topupQuoteResponse.getSourceAmount().getCurrencyCode() + ")");
			sourceLabel.setInformation(MoneyUtilities.floatFormattedWithCurrencySymbol(topupQuoteResponse.getSourceAmount(), this));
			TextInformationField destinationLabel = (TextInformationField) findViewById(R.id.destinationLabel);
			destinationLabel.setInformation(MoneyUtilities.floatFormattedWithCurrencySymbol(topupQuoteResponse.getDestinationAmount(), this));
			destinationLabel.setPrompt(destinationLabel.prompt() + " (" + topupQuoteResponse.getDestinationAmount().getCurrencyCode() + ")");
			TextInformationField fxRateLabel = (TextInformationField) findViewById(R.id.fxRateLabel);
			TextInformationField feeLabel = (TextInformationField) findViewById(R.id.feeLabel);
			TextInformationField totalAmountLabel = (TextInformationField) findViewById(R.id.totalAmountLabel);
			showFee(feeLabel);
			showFxRate(fxRateLabel);
			totalAmountLabel.setInformation(MoneyUtilities.floatFormattedWithCurrencySymbol(topupQuoteResponse.getTotalAmount(), this));
		} else {
			TextInformationField destinationLabel = (TextInformationField) findViewById(R.id.destinationLabel);
			destinationLabel.setInformation(MoneyUtilities.floatFormattedWithCurrencySymbol(card_details.getAmount(), this));
			TextInformationField feeLabel = (TextInformationField) findViewById(R.id.feeLabel);
			TextInformationField totalAmountLabel = (TextInformationField) findViewById(R.id.totalAmountLabel);
			// Only the exact string "0" hides the fee and the total. Any other fee string shows
			// both.
			if (card_details.getFee().getAmount().equals("0")) {
				feeLabel.setVisibility(View.GONE);
				totalAmountLabel.setVisibility(View.GONE);
			} else {
				feeLabel.setInformation(MoneyUtilities.floatFormattedWithCurrencySymbol(card_details.getFee(), this));
				totalAmountLabel.setInformation(total());
			}
		}
		//Move the position of the buttons

		/*
		 * This sequence of statements forces the buttons to always appear at the base of the page.
		 */
		RelativeLayout.LayoutParams buttonBarParams = (RelativeLayout.LayoutParams) findViewById(R.id.button_bar).getLayoutParams();
		// Below the amount details and aligned to the parent bottom, the buttons stay at the base
		// of the page.
		buttonBarParams.addRule(RelativeLayout.BELOW, R.id.mc_amount_details);
		buttonBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		findViewById(R.id.button_bar).setLayoutParams(buttonBarParams);
	}

	/**
	 * Read the card details and the topup quote response from the intent extras.
	 */
	private void getExtras() {
		cardTypeName = getIntent().getStringExtra("cardTypeName");
		// getExtras() throws if the intent carries no extras at all.
		String cardDetailsString = getIntent().getExtras().getString("cardDetails");
		ObjectMapper objectMapper = new CustomObjectMapper();
		try {
			// A parse failure is only logged, and card_details keeps its previous value.
			card_details = objectMapper.readValue(cardDetailsString, CardDetails.class);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		getTopupQuoteResponse();
	}

	public void getTopupQuoteResponse() {
		ObjectMapper objectMapper = new CustomObjectMapper();
		try {
		// The quote is parsed from the "topupQuoteResponse" extra. As with the card details, a
		// failure is only logged.
		topupQuoteResponse = objectMapper.readValue(getIntent().getExtras().getString("topupQuoteResponse"), TopupQuoteResponse.class);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	/*
	 *Private methods to show the fields from the card details.
	 */

	private void showStartDate(){
		if (card_details.getStartDate() != null) {
			startDate.setInformation(formatDate(card_details.getStartDate()));

		}
		else {
			startDate.setVisibility(View.GONE);
		}
	}
	public void showFxRate(TextInformationField fxRateLabel) {
		// The text is set even when the row is then hidden.
		fxRateLabel.setInformation(displayFXRate(topupQuoteResponse));
		if (!isSameCurrencyCode()) {
			fxRateLabel.setVisibility(View.VISIBLE);
		} else {
			fxRateLabel.setVisibility(View.GONE);
		}
	}
	public void showFee(TextInformationField feeLabel) {
		feeLabel.setInformation(MoneyUtilities.floatFormattedWithCurrencySymbol(topupQuoteResponse.getFee(), this));
	}
	public boolean isSameCurrencyCode() {
		// The comparison ignores case, so "gbp" and "GBP" count as the same currency.
		return topupQuoteResponse.getSourceAmount().getCurrencyCode().equalsIgnoreCase(topupQuoteResponse.getDestinationAmount().getCurrencyCode());
	}

	private void showNewCardDetails() {
		// First and last name are joined with a single space.
		nameOnCard.setInformation(card_details.getFirstName() + (" ") + card_details.getLastName());
		cardNumber.setInformation(card_details.getPan());
		endDate.setInformation(formatDate(card_details.getExpiryDate()));
		cardType.setInformation(cardTypeName);
		// An empty nickname hides the row. The nickname must not be null here.
		if(card_details.getNickname().isEmpty()){
			nickname.setVisibility(View.GONE);
		}
		else {
			nickname.setInformation(card_details.getNickname());
		}
	}

	private void showStoredCardDetails() {
		// With multi-currency a stored card shows number, expiry and type. Without it only the
		// nickname row remains.
		if (getApplicationProperties().multi_currency_enabled) {
			cardNumber.setInformation(card_details.getPan());
			endDate.setInformation(formatDate(card_details.getExpiryDate()));
			cardType.setInformation(getCapitalisedCardType());
			nameOnCard.setVisibility(View.GONE);
		} else {
			cardNumber.setVisibility(View.GONE);
			nameOnCard.setVisibility(View.GONE);
			endDate.setVisibility(View.GONE);
			cardType.setVisibility(View.GONE);
		}
		nickname.setInformation(card_details.getNickname());
		// Stored cards use their own prompt for the nickname row.
		nickname.setPrompt(getString(R.string.confirmation_prompt_for_stored_card));
	}

	private String getCapitalisedCardType(){
		List<CardType> cardTypes = new CardTypesAllowed(this).allowedCards();
		for (int i =0; i < cardTypes.size(); i++){
			String allowedChopinValue = cardTypes.get(i).getchopin_value();
			// Card types are matched case-insensitively against the allowed list, and the first
			// match's name is used. No match yields the stored card type as it is.
			if(allowedChopinValue.equalsIgnoreCase(card_details.getCardType())){
					return cardTypes.get(i).getcard_name();
			}
		}
		return card_details.getCardType();
	}

	/*********** UTILITIES **********/
	private String formatDate(Date d){
		// Abbreviated month and four-digit year, with English month names whatever the device
		// locale. A new formatter is made per call, so no instance is shared.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", Locale.UK);
		return sdf.format(d);
	}
	
	private String total(){
		// Both amounts must be whole-number strings, or parseInt throws. For example, "2500" and
		// "150" give 2650, labelled with the amount's currency code.
		int amount = Integer.parseInt(card_details.getAmount().getAmount());
		int fee = Integer.parseInt(card_details.getFee().getAmount());
		MoneyImpl total = new MoneyImpl(amount + fee, card_details.getAmount().getCurrencyCode());
		return MoneyUtilities.floatFormattedWithCurrencySymbol(total,this);
	}
	
	/********** END OF UTILITIES ********/
	
	/**
	 *  Clears the card details when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		// The card details are dropped before the superclass teardown.
		card_details = null;
		super.onDestroy();
	}

	/**
	 * Protect the screen, then either display the passcode dialog or, for a new card without
	 * multi-currency, return an OK result to the calling activity.
	 *
	 * @param view Represents the layout that was pressed in order to call this method,
	 * may be null.
	 */
	public void showConfirmationDialog(View view) {
		if (isNewCard()) {
			// The screen is protected in both branches before the next step.
			protectScreenAndShowProgressIndicator(null, true);
			if (getApplicationProperties().multi_currency_enabled) {
				showPasscodeDialog();
			} else {
				// A new card without multi-currency skips the passcode dialog here and returns OK
				// straight away.
				returnResultToCallingActivity(Activity.RESULT_OK);
			}
		} else {
			protectScreenAndShowProgressIndicator(null, true);
			// Display the passcode dialog
			showPasscodeDialog();
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Multi-currency back is treated as a cancel. Otherwise RESULT_FIRST_USER is returned.
        if (getApplicationProperties().multi_currency_enabled) {
            returnResultToCallingActivity(Activity.RESULT_CANCELED);
        } else {
				// Return a distinct result code so the calling activity can tell a back press from a cancel
				returnResultToCallingActivity(Activity.RESULT_FIRST_USER);
        }
        // The result is set before the default back handling runs.
        super.onBackPressed();
    }

	/**
	 * When cancel is pressed this gets called and the calling activity is informed.
	 */
	public void onClickCancelButton(View v) {
		returnResultToCallingActivity(Activity.RESULT_CANCELED);
	}

	/**
	 * When the message dialog is closed the first tab of HomeActivity is selected and an OK
	 * result is returned to the calling activity.
	 */
	@Override
	public void showMessageDialogAndFinishActivity(String message, String title) {
		showMessageDialog(message, title, new MessageDialogFragment.MessageDialogDismissListener() {
			@Override
			public void dialogClosed() {
				// HomeActivity.actionBar must be set, because the first tab is selected before the
				// OK result is returned.
				HomeActivity.actionBar.selectTab(HomeActivity.actionBar.getTabAt(0));
				returnResultToCallingActivity(Activity.RESULT_OK);
			}
		});
	}

	/**
	 * <p> Complete the topup for a stored card, identified by its nickname.
	 *
	 * @param securityCode security code associated with the card
	 * @see Topup
	 */
	@Override
	protected void performTopupWithExistingCard(String securityCode) {
		// The stored card is identified by its nickname in the request. The call is the same
		// topupByNewCard used for new cards; only the request differs.
		final TopupRequest topupRequest = new TopupRequest(card_details.getNickname(), topupQuoteResponse);
		MAMClient.instance().topupByNewCard(getApplication(), securityCode, topupRequest,
				new SuccessHandlers.OnTopupComplete() {
					@Override
					public void onSuccess(CardPaymentResult cardPaymentResult) {
						// An issuer URL means 3D Secure is required
						if (!cardPaymentResult.getIssuerUrl().isEmpty()) {
							// The same 3D Secure branch appears in performTopupWithNewCard.
							performThreeDSecure(cardPaymentResult);
						} else {
							checkTopupStatusCodeAndFinishActivityOnSuccess(cardPaymentResult.getTransactionStatus());
						}
					}
				},
				new AppClientErrorHandler() {
					@Override
					public void onAppClientError(final AppClientError error) {
						// Log the error to Crashlytics
						if (error instanceof SystemError) {
							Crashlytics.logException(((SystemError) error).getThrowable());
						} else if (error instanceof ServerError) {
							Crashlytics.log(((ServerError) error).getServerErrorDetail());
						}
						// Every error ends in the "may have failed" message. Closing it returns OK
						// through showMessageDialogAndFinishActivity.
						showMessageDialogAndFinishActivity(getString(R.string.topup_may_have_failed), getString(R.string.topup_dialog_title));
					}
				});
			}

	/**
	 * <p> Complete the topup for a new card.
	 *
	 * @param securityCode security code associated with the card
	 * @see Topup
	 */
	@Override
	protected void performTopupWithNewCard(String securityCode) {

		final SuccessHandlers.OnTopupComplete onTopupComplete = new SuccessHandlers.OnTopupComplete() {
			@Override
			public void onSuccess(CardPaymentResult cardPaymentResult) {
				// An issuer URL means 3D Secure is required
				if (!cardPaymentResult.getIssuerUrl().isEmpty()) {
					performThreeDSecure(cardPaymentResult);
				} else {
					checkTopupStatusCodeAndFinishActivityOnSuccess(cardPaymentResult.getTransactionStatus());
				}
			}
		};

		final AppClientErrorHandler onTopupErrorHandler = new AppClientErrorHandler() {
			/**
			 * Logs the error to Crashlytics, hides the progress indicator and shows a message:
			 * check the card details for a server error with status 400, or unable to complete
			 * the request for any other error.
			 */
			@Override
			public void onAppClientError(final AppClientError error) {
				if (error instanceof SystemError) {
					Crashlytics.logException(((SystemError) error).getThrowable());
				} else if (error instanceof ServerError) {
					Crashlytics.log(((ServerError) error).getServerErrorDetail());
				}
				// The progress indicator is hidden before any message is shown.
				protectScreenAndShowProgressIndicator(null, false);
				if (error.getType() == AppClientError.TYPE.SERVER) {
					if (((ServerError)error).getStatusCode() == 400) {
						showMessageDialog(getString(R.string.check_card_details),
								getString(R.string.topup_dialog_title),null);
					} else {
						showMessageDialog(getString(R.string.unable_to_complete_server_request),
								getString(R.string.topup_dialog_title),null);
					}
				} else {
					showMessageDialog(getString(R.string.unable_to_complete_server_request),
							getString(R.string.topup_dialog_title),null);
				}
			}
		};

		// The new card is sent as a PaymentCard built from card_details, together with the same
		// quote.
		final TopupRequest topupRequest = new TopupRequest(new PaymentCard(card_details), topupQuoteResponse);
		MAMClient.instance().topupByNewCard(getApplication(), securityCode, topupRequest,
				onTopupComplete, onTopupErrorHandler);
	}
}
