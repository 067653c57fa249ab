package com.priverix.mobileaccountmanagement.Utilities;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Restricts the user entry to maxDecimalPlaces decimal places and 12 characters in total, including the decimal point
 */
public class CurrencyInputFilter implements InputFilter {
    private int maxDecimalPlaces = 2;
    private char currencyPoint = '.';
    public CurrencyInputFilter(int maxDecimalPlaces){
        this.maxDecimalPlaces = maxDecimalPlaces;
    }
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        int periodPresent = dest.toString().indexOf(currencyPoint);
        int maxLength = 12;
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        int resultPeriod = result.indexOf(currencyPoint);
        // A null return keeps the edit and "" discards it. With 2 decimals, inserts are allowed
        // only before position 9 and no more than 2 places past an existing point, and the text
        // after the edit, as when a point is typed before digits or text is pasted, may hold no
        // more than 2 places past its point.
        if(dstart < maxLength - (maxDecimalPlaces + 1) &&
          (periodPresent <= -1 || dstart <= periodPresent + maxDecimalPlaces) &&
          (resultPeriod <= -1 || result.length() - resultPeriod - 1 <= maxDecimalPlaces)) {
            return null;
        }
        else {
            return "";
        }
    }

    public int getMaxDecimalPlaces() {
        return maxDecimalPlaces;
    }

}
