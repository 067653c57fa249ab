/*
 * Reformats dates entered as "dd MMM yyyy" with English month abbreviations into the forms used
 * for registration. formatDob gives "yyyy-MM-dd" and formatMemorableDate gives "ddMMyyyy", so "05
 * Mar 1990" becomes "1990-03-05" or "05031990". Input that cannot be parsed is logged and yields
 * an empty string.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RegistrationCredentialsFormatter {

    public static String formatDob(String dob) {
        // Locale.UK fixes the month names to English whatever the device language.
        SimpleDateFormat sdfSource = new SimpleDateFormat("dd MMM yyyy", Locale.UK);

        String dateStr = "";
        try {
            Date date = sdfSource.parse(dob);
            SimpleDateFormat sdfDest = new SimpleDateFormat("yyyy-MM-dd");
            dateStr = sdfDest.format(date);
        } catch (ParseException pe) {
            Crashlytics.logException(pe);
            pe.printStackTrace();
        }

        return dateStr;
    }

    public static String formatMemorableDate(String memorableDate) {
        String result = "";
        SimpleDateFormat sdfSource = new SimpleDateFormat("dd MMM yyyy", Locale.UK);

        try {
            Date date = sdfSource.parse(memorableDate);
            SimpleDateFormat sdfDest = new SimpleDateFormat("ddMMyyyy");
            result = sdfDest.format(date);
        } catch (ParseException pe) {
            Crashlytics.logException(pe);
            pe.printStackTrace();
        }

        return result;
    }
}
