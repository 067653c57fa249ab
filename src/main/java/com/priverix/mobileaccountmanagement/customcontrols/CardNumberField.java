/*
 * Validates a card number: the parent check, a length check and the Luhn checksum must all pass.
 * Accepted lengths are static, so every instance shares the set taken from the card type chosen
 * through setCards. The number is re-read from the input at each length check, and the Luhn sum
 * uses that last read. A failed length or checksum check shakes the view.
 */
package com.priverix.mobileaccountmanagement.customcontrols;

import android.content.Context;
import android.util.AttributeSet;

import com.priverix.mobileaccountmanagement.activities.MobileAccountManagementActivity;
import com.priverix.mobileaccountmanagement.data.CardType;

import java.util.ArrayList;
import java.util.List;

public class CardNumberField extends EditFieldWithPrompt {

	private String pan;

	/**
	 * Static, so calling setCards changes the accepted lengths for every CardNumberField.
	 */
	private static ArrayList<Integer> allowedPanLengths;

	public CardNumberField(Context context) {
		super(context);
		setup(context);
	}

	public CardNumberField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	public CardNumberField(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	@Override
	public boolean isValid() {
		boolean valid = super.isValid();
		if(valid) {
			valid = isCardValid();
		}
		return valid;
	}

	private void setup(Context context) {
		setPan();
	}

	private void setPan() {
		pan = inputField.getText().toString();
	}

	public static void setCards(List<CardType> cardTypeList, int pIndex) {
		allowedPanLengths = cardTypeList.get(pIndex).getpan_length_array();
	}

	public boolean isLengthValid() {
		setPan();
		int length = pan == null ? 0 : pan.length();
		// The selected card type's lengths are accepted, or 16 or 19 before setCards has run. The
		// length is taken from the text re-read by setPan.
		return allowedPanLengths != null ? allowedPanLengths.contains(length) : (length == 16 || length == 19);
	}

	/**
	 * Walks from the rightmost digit and doubles every second one, subtracting 9 when a doubled
	 * digit passes 9. For example, "4242" gives 2 + 8 + 2 + 8 = 20. pan must already hold text
	 * from setPan.
	 */
	public int getLuhnSum() {
		int index = pan.length() - 1;
		int multiplier = 1;
		int sum = 0;
		while (index >= 0) {
			int value = (pan.charAt(index) - '0') * multiplier;
			if (value > 9) {
				value -= 9;
			}
			sum += value;
			multiplier = multiplier == 2 ? 1 : 2;
			index--;
		}
		return sum;
	}

	public boolean isLuhnValid() {
		return getLuhnSum() % 10 == 0;
	}

	public boolean isCardValid() {
		boolean valid = false;
		// && stops early, so the Luhn sum runs only after isLengthValid has refreshed pan from the
		// input.
		if(isLengthValid() && isLuhnValid()) {
			valid = true;
		} else {
			((MobileAccountManagementActivity)activity).shakeView(this);
		}
		return valid;
	}
}
