package com.priverix.mobileaccountmanagement.Utilities;

import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtilities {

    /**
     * Mutates and returns the calendar passed in, e.g. 15 March becomes 16 September of the
     * previous year.
     */
    private static Calendar calendarSixMonthsAgo(Calendar date) {
        date.add(Calendar.MONTH, -6);
        date.add(Calendar.DAY_OF_YEAR, 1);
        return date;
    }

    public static Date sixMonthsEarlier() {
        Calendar date = Calendar.getInstance();
        date = calendarSixMonthsAgo(date);
        return date.getTime();
    }

    /**
     * Parses "MMyy" as the first instant of that month. Unparsable input yields the epoch (0 ms).
     */
    public static Date getDateFromMonthYearFormat(String monthYearString){
        SimpleDateFormat format = new SimpleDateFormat("MMyy");
        long date = 0l;
        try {
            java.util.Date parsedDate = format.parse(monthYearString);
            Calendar c = Calendar.getInstance();
            c.setTime(parsedDate);
            date = c.getTimeInMillis();
        } catch (ParseException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return new Date(date);
    }

    /**
     * A card counts as expired only once its expiry month has fully passed: the first instant of
     * the following month, so month 12 rolls into January of the next year. Unparsable input
     * becomes the epoch and therefore counts as expired.
     */
    public static boolean isDateExpired(String cardExpiryDate) {
        Calendar expiryDate = Calendar.getInstance();
        expiryDate.setTime(getDateFromMonthYearFormat(cardExpiryDate));
        expiryDate.add(Calendar.MONTH, 1);
        Date now = new Date(System.currentTimeMillis());
        return expiryDate.getTime().before(now);
    }

    /**
     * monthNumber is 0-based like Calendar.MONTH. A month after the current one is taken from last
     * year. The month starts at midnight on its first day.
     */
    public static Date getStartDate(int monthNumber) {
        Calendar cal = Calendar.getInstance();
        int currentMonth = cal.get(Calendar.MONTH);
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.getInstance().get(Calendar.YEAR), monthNumber, 1, 0, 0, 0);
        if (currentMonth < monthNumber) {
            selectedDate.add(Calendar.YEAR, -1);
        }
        return selectedDate.getTime();
    }

    /**
     * Finds the end of the month's last day as the first of the next month minus one second; 11
     * rolls into January, then back to 31 December 23:59:59.
     */
    public static Date getEndDate(int monthNumber) {
        Calendar cal = Calendar.getInstance();
        int currentMonth = cal.get(Calendar.MONTH);
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.getInstance().get(Calendar.YEAR), monthNumber + 1, 1, 0, 0, 0);
        if (currentMonth < monthNumber) {
            selectedDate.add(Calendar.YEAR, -1);
        }
        selectedDate.add(Calendar.SECOND, -1);
        return selectedDate.getTime();
    }

    public static boolean timeIsWithinLast24Hours(long timestamp) {
        // 86,400,000 fits in an int, so the int multiplication does not overflow before widening.
        long twentyFourHoursMilliseconds = 24 * 60 * 60 * 1000;
        long currentTime = System.currentTimeMillis();
        return timestamp > (currentTime - twentyFourHoursMilliseconds);
    }
}
