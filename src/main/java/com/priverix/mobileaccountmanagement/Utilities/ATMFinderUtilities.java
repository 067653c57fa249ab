package com.priverix.mobileaccountmanagement.Utilities;

import android.location.Location;

import com.neovisionaries.i18n.CountryCode;

import java.util.List;
import java.util.regex.Pattern;

public class ATMFinderUtilities {
    private static final String CITY = "&City=";
    private static final String COUNTRY = "&Country=";
    private static final String LATITUDE = "&Latitude=";
    private static final String LONGITUDE = "&Longitude=";

    /**
     * Turns "city, country" into a query fragment, e.g. "Paris, France" gives
     * "&City=Paris&Country=FRA". The country part must match a whole country name, as literal
     * text ignoring case, and is dropped if nothing matches. Text without a comma becomes the city
     * untrimmed.
     */
    public static String buildUserSearchString(String searchTerm) {
        String[] cityAndCountry = searchTerm.split(",");
        String formattedSearchTerm;
        if(cityAndCountry.length > 1) {
            formattedSearchTerm = CITY + cityAndCountry[0].trim();
            List<CountryCode> countries = CountryCode.findByName(Pattern.compile(Pattern.quote(cityAndCountry[1].trim()), Pattern.CASE_INSENSITIVE));
            if(countries.size() > 0) {
                formattedSearchTerm += COUNTRY + countries.get(0).getAlpha3();
            }
        } else {
            formattedSearchTerm = CITY + searchTerm;
        }
        return formattedSearchTerm;
    }

    /**
     * Appends the position as "&Latitude=..&Longitude=.." using default double-to-string
     * formatting.
     */
    public static String buildLocationSearchString(Location location) {
        return LATITUDE + location.getLatitude() + LONGITUDE + location.getLongitude();
    }
}
