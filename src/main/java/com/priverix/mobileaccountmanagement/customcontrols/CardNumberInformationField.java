/*
 * Shows a card number with its middle digits replaced by stars, keeping the first six and last
 * four, then adds spaces to split the result into blocks of four. maskCardPan is static, so it can
 * mask a number without a view.
 */
package com.priverix.mobileaccountmanagement.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CardNumberInformationField extends TextInformationField {
	
	protected TextView information;
	protected TextView prompt;

	private final static int NUMBER_TOTAL_CLEAR_DIGITS = 10;
	private final static int NUMBER_CLEAR_DIGITS_AT_START = 6;
	private final static int NUMBER_CLEAR_DIGITS_AT_END = 4;

	@Override
	public void setInformation(String information) {
		super.setInformation(maskCardPan(information));
	}
	
	public static String maskCardPan(String accountNumber) {
		return splitIntoBlocks(maskMiddleDigitsWithStars(accountNumber));
	}

	public CardNumberInformationField(Context context) {
		super(context);
	}

	public CardNumberInformationField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardNumberInformationField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private static StringBuffer maskMiddleDigitsWithStars(
			String accountNumber) {
		StringBuffer maskedAccountNumber = new StringBuffer();

		// A number of ten characters or fewer is not cut: twelve stars are placed in front and the
		// whole number follows.
		if (accountNumber.length() <= NUMBER_TOTAL_CLEAR_DIGITS) {
			maskedAccountNumber.append("************");
			maskedAccountNumber.append(accountNumber);

		} else {
			// For example, 16 digits give 16 - 10 = 6 stars: "1234567890123456" becomes
			// "123456******3456".
			int numberOfDigitsToMask = accountNumber.length()
					- NUMBER_TOTAL_CLEAR_DIGITS;

			maskedAccountNumber.append(accountNumber.substring(0,
					NUMBER_CLEAR_DIGITS_AT_START));

			for (int count = 0; count < numberOfDigitsToMask; count++) {
				maskedAccountNumber.append("*");
			}
			maskedAccountNumber.append(accountNumber.substring(accountNumber.length()-NUMBER_CLEAR_DIGITS_AT_END, accountNumber.length()));
		}
		return maskedAccountNumber;
	}

	private static String splitIntoBlocks(StringBuffer accountNumber) {

		// Each insert lengthens the buffer, so a step of 5 lands after every fourth character. For
		// example, "123456******3456" becomes "1234 56** **** 3456".
		for (int count = NUMBER_CLEAR_DIGITS_AT_END; count < accountNumber.length(); count = count + 5) {
			accountNumber.insert(count, " ");
		}

		return accountNumber.toString();
	}
}
