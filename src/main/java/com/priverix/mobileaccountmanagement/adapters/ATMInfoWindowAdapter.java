package com.priverix.mobileaccountmanagement.adapters;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.activities.ATMFinderActivity;
import com.priverix.mobileaccountmanagement.data.atm.Atm;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Supplies the info-window contents for ATM markers. One view is inflated once and refilled by
 * render for whichever marker is shown.
 */
public class ATMInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * view: custom_atm_info_contents XML layout as the info content
     */
    private final View customInfoWindow;

    /**
     * context used for string resources
     */
    private final Context context;

    /**
     * HashMap of Markers and corresponding data
     */
    private Map<Marker, Atm> markerAtmHashMap = new HashMap<Marker, Atm>();

    /**
     * LocationManager used to get the last known location
     */
    private LocationManager locManager;

    private static final String LINE_SEPARATOR = "line.separator";
    private static final String ATM_TYPE = "Type: ";
    private static final String ATM_WHEELCHAIR_ACCESSIBLE = "Wheelchair Accessible";
    private static final String ATM_24_HOUR = "24 Hour";
    private static final String ATM_FREE_TO_USE = "No Access Fee";
    private static final String ATM_CHIP_READER_ENABLED = "Chip Reader Enabled";


    public ATMInfoWindowAdapter(ATMFinderActivity context, LocationManager locationManager) {
        this.context = context;
        customInfoWindow = context.getLayoutInflater().inflate(R.layout.custom_atm_info_contents, null);
        locManager = locationManager;
    }

    /**
     * After clearing, markers that are not re-added get null contents.
     */
    public void resetMarkerAtmHashMap() {
        markerAtmHashMap.clear();
    }

    public void addMarkerAndAtmToHashMap(Marker marker, Atm atm) {
        markerAtmHashMap.put(marker, atm);
    }

    /**
     * Returning null keeps the map's default window frame, so only getInfoContents supplies the
     * body.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        //Info Window will use only Info Content
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Markers with no mapped Atm return null, and the map then falls back to its default
        // contents.
        Atm atm = markerAtmHashMap.get(marker);
        if (atm != null) {
            render(customInfoWindow, atm);
            return customInfoWindow;
        } else {
            //If there is no matching ATM then simply return null
            return null;
        }
    }

    private void render(View view, Atm atm) {
        //ATM address info (to be displayed in 2 separate lines)
        final String atmAddress = atm.getAtmLocation().getAddress().getLine1();
        String atmCityName = atm.getAtmLocation().getAddress().getCity();

        //Let's get system's line separator
        String lineSeperator = System.getProperty(LINE_SEPARATOR);

        //Set ATM title
        TextView textViewTitle = (TextView) view.findViewById(R.id.atm_title_text_view);
        textViewTitle.setText(atm.getAtmLocation().getName());

        //Set ATM location (address and city)
        TextView textViewLocation = (TextView) view.findViewById(R.id.atm_location_text_view);
        String addressInfo = atmAddress + lineSeperator + atmCityName;
        addressInfo = addressInfo.replace("\n\n", "\n");
        Spannable text = new SpannableString(addressInfo);
        textViewLocation.setText(text);

        //Let's get distance from the atm
        Location myLocation = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        TextView textViewDistance = (TextView) view.findViewById(R.id.atm_distance_text_view);
        if (myLocation != null) {
            //Set ATM Distance
            //Get distance from last known location to this atm (in meters)
            Location atmLocation = new Location("");
            atmLocation.setLatitude(atm.getAtmLocation().getAtmLatLong().getLatitude());
            atmLocation.setLongitude(atm.getAtmLocation().getAtmLatLong().getLongitude());
            // distanceTo gives metres.
            float distance = atmLocation.distanceTo(myLocation);
            //Let's convert it to kilometers and round it up to one decimal point
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            // CEILING rounds up to one decimal, and "#.#" drops a trailing zero. For example, 1234
            // m gives "1.3", 40 m gives "0.1" and 2000 m gives "2".
            decimalFormat.setRoundingMode(RoundingMode.CEILING);
            String distanceInKm = decimalFormat.format(distance / 1000);

            String distanceDisplay = context.getString(R.string.distance) + distanceInKm + context.getString(R.string.kilometre);
            textViewDistance.setText(distanceDisplay);
            textViewDistance.setVisibility(View.VISIBLE);
        } else {
            textViewDistance.setVisibility(View.GONE);
        }

        //Set ATM details (includes atmType, isWheelchairAccessible, is24Hours, isFreeToUse and isChipReaderEnabled)
        TextView atmFeaturesTextView = (TextView) view.findViewById(R.id.atm_features_list_text_view);
        // The type is lower-cased, underscores become spaces and words are capitalised, so
        // "CASH_ONLY" becomes "Cash Only". Every appended line ends in a separator.
        String atmFeaturesText = StringUtils.capitaliseAllWords(atm.getAtmType().toLowerCase().replace("_", " ")) + lineSeperator;
        if (atm.getIsWheelchairAccessible()) { //(ATM is wheelchair accessible)
            atmFeaturesText = atmFeaturesText + ATM_WHEELCHAIR_ACCESSIBLE + lineSeperator;
        }
        if (atm.getIs24Hours()) { //(ATM is available for 24 hours)
            atmFeaturesText = atmFeaturesText + ATM_24_HOUR + lineSeperator;
        }
        if (atm.getIsFreeToUse()) { //(ATM has no access fee)
            atmFeaturesText = atmFeaturesText + ATM_FREE_TO_USE + lineSeperator;
        }
        if (atm.getIsChipReaderEnabled()) { //(ATM is chip reader enabled)
            atmFeaturesText = atmFeaturesText + ATM_CHIP_READER_ENABLED + lineSeperator;
        }
        // Removes the separator left after the last feature line.
        atmFeaturesText = atmFeaturesText.trim();
        atmFeaturesTextView.setText(atmFeaturesText);
    }
}
