/*
 * Converts an amount between two currencies using a shared table of rates.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import com.priverix.mobileaccountmanagement.data.FXRates;

public class FXCalculator{

    public static double calculateConversion(FXRates rates, String from, String to, float amount){

        // Rates are looked up by currency code and parsed from their stored values. The result is
        // amount × rate(to) / rate(from); e.g. with rate(from) = 1.25, rate(to) = 1.5 and amount
        // 10 it gives (1.5 / 1.25) × 10 = 12.
        double toGBP = Double.valueOf(rates.getExchangeRates().get(from));
        double toFinalCurrency = Double.valueOf(rates.getExchangeRates().get(to));

        return (toFinalCurrency / toGBP) * amount;
    }
}
