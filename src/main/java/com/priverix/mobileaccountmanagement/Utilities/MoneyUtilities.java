/*
 * Turns server money values into display strings and rounds numbers for display. The public
 * formatter gets a CurrencySymbolMapping for the money's currency through Currencies. If Java
 * knows the mapping's currency code, the minor-unit amount is divided by that currency's default
 * fraction digits and formatted with the device locale's currency format. Otherwise the amount is
 * scaled by the mapping's subunit and prefixed with the mapping's own sign. The rounding helpers
 * stand alone: round returns a grouped, zero-padded string, and roundToPlacesSignificantFigures
 * returns a double rounded half up through BigDecimal.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.impl.model.MoneyImpl;
import com.priverix.macman.sdk.model.Money;
import com.priverix.mobileaccountmanagement.data.CurrencySymbolMapping;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;

/**
 *
 * Contains general money handling utility methods
 */
public class MoneyUtilities {

    /**
     * Formats the amount using the number of decimal places of the provided ccy
     * 
     * @param amount the amount field of a transaction in minor ccy units
     * @param ccyCode the ccyCode of the monetary value we wish to format
     * @return string containing the monetary amount as ready for a GUI field
     */
    private static String formatToGivenNumberOfPlaces(float amount, String ccyCode) {
        String formattedString;
        try {
            // Currency.getInstance rejects codes missing from the ISO 4217 tables, and the catch
            // below then returns the amount as plain float text with no symbol.
            Currency ccy = Currency.getInstance(ccyCode);

            // This converts minor units to major units: GBP has 2 default digits, so 1234 becomes
            // 12.34, while JPY has 0, so 500 stays 500.
            amount = (float) (amount / Math.pow(10, ccy.getDefaultFractionDigits()));

            // The device locale decides symbol position and separators, and setCurrency swaps in
            // this currency's symbol and fraction digits.
            NumberFormat fmt = NumberFormat.getCurrencyInstance();
            fmt.setCurrency(ccy);
            formattedString = fmt.format(amount);
        } catch (Exception e) {
            Crashlytics.logException(e);
            formattedString = String.valueOf(amount);
        }
        return formattedString;

    }
    
    /**
     * Converts the amount to a string, formatted with the currency sign
     *
     * @param money          - the money transaction provided by the server
     * @param context        - The activity context for this provided context
     * @return string containing the monetary amount as ready for a GUI field
     */
    public static String floatFormattedWithCurrencySymbol(Money money, Context context) {
        CurrencySymbolMapping currencySymbolMapping = Currencies.getInstance(context).getMapper(money);
        Currency ccy;
        try {
            // An unknown code is caught and leaves ccy null, which selects the mapping-based
            // branch below.
            ccy = Currency.getInstance(currencySymbolMapping.getCcyCode());
        } catch (IllegalArgumentException e) {
            ccy = null;
        }
        if (ccy == null) {
            // currency not known to Android: format with the mapping's own sign, fraction digits and subunit
            NumberFormat fmt = NumberFormat.getCurrencyInstance();
            fmt.setMaximumFractionDigits(currencySymbolMapping.maximumFractionDigits());
            return currencySymbolMapping.getSign() + fmt.format(Float.valueOf(money.getAmount()) * currencySymbolMapping.getSubunit());
        }
        // Known codes go through the minor-unit path, using the mapping's code rather than the
        // money's own.
        return formatToGivenNumberOfPlaces(Float.valueOf(money.getAmount()), currencySymbolMapping.getCcyCode());
    }

    /**
     * Method used to round up a number to a specific number of decimal places e.g.
     * round("12.45673", 2, RoundingMode.HALF_UP) will return "12.46"
     *
     * @param dubVal - The number to be rounded up
     * @param numberOfDecimalPlaces - number of deicmal places to round to
     * @param roundingMode - The rounding mode to apply
     * @return String - number round up to given number of decimal places 
     */
    public static String round(String dubVal, int numberOfDecimalPlaces, RoundingMode roundingMode) {
        // Each requested place adds one fixed zero, so 2 places gives "##,###,##0.00" and short
        // fractions are padded: "1234.5" becomes "1,234.50" and "12.45673" becomes "12.46".
        StringBuffer numberFormatter = new StringBuffer("##,###,##0.");

        for (int i = 1; i <= numberOfDecimalPlaces; i++) {
            numberFormatter.append("0");
        }
        DecimalFormat df = new DecimalFormat(numberFormatter.toString());
        df.setMaximumFractionDigits(numberOfDecimalPlaces);
        df.setRoundingMode(roundingMode);
        // Double.valueOf throws NumberFormatException for non-numeric text, and the output
        // separators follow the default locale.
        dubVal = df.format(Double.valueOf(dubVal));

        return dubVal;
    }

    /**
     * Method used to round a number half up to two decimal places e.g.
     * roundUp(12.45673) will return 12.46
     *
     * @param num - The number to be rounded up
     * @return double - number round up to two decimal places
     */
    public static double roundUp(double num) {
        return roundToPlacesSignificantFigures(num, 2);
    }

    /**
     *  Method used to round a number half up to n decimal places e.g.
     *  roundToPlacesSignificantFigures(12.45673,2) will return 12.46
     *
     * @param num - The number to be rounded up
     * @param decimalPlace - number decimal places to round to
     * @return double - number round up to given number of decimal places
     */
    public static double roundToPlacesSignificantFigures(double num, int decimalPlace) {
        // Negative scales are rejected here even though BigDecimal itself would accept them.
        if (decimalPlace < 0) {
            throw new IllegalArgumentException();
        }
        // BigDecimal.valueOf goes through Double.toString, so 2.675 is rounded as the decimal
        // "2.675" to 2.68 rather than from its lower binary value. HALF_UP sends ties away from
        // zero, so -1.005 becomes -1.01.
        BigDecimal bigDec = BigDecimal.valueOf(num);
        bigDec = bigDec.setScale(decimalPlace, RoundingMode.HALF_UP);
        return bigDec.doubleValue();
    }

    /**
     * Method used to return the subunit of a particular currency e.g.
     * subUnitCurrency("GBP", context)
     *
     * @param ccyCode - A ccyCode to retrive it's subUnit i.e. "GBP", "JPY" ...
     * @param context - The activity context for this provided context
     * @return double - the subunit value from the currency's mapping
     */
    public static double subUnitCurrency(String ccyCode, Context context) {
        // A zero-amount money is built only to carry the code into the mapping lookup, which takes
        // a Money.
        MoneyImpl money = new MoneyImpl(0, ccyCode);
        CurrencySymbolMapping currencySymbolMapping = Currencies.getInstance(context).getMapper(money);
        return currencySymbolMapping.getSubunit();
    }
}
