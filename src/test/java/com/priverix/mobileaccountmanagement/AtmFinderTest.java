/*
 * Opens ATMFinderActivity from the landing screen, hands it a HostMap through onMapReady, and
 * checks the pins and info windows against what the ATM-locations replacement returns. Place
 * searches go through the search box. Near-me searches need the last known location set and the
 * permission result fed in through onRequestPermissionsResult. AtmServer.searches() records each
 * query's parameters, so tests count searches and check the parsed city, country or latitude.
 * Host.settle with a condition and a timeout waits for results that arrive in the background.
 */
package com.priverix.mobileaccountmanagement;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.google.android.gms.maps.model.LatLng;
import com.priverix.mobileaccountmanagement.activities.ATMFinderActivity;
import com.priverix.mobileaccountmanagement.activities.LandingScreenActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.AtmServer;

/** The ATM finder, from the landing screen, against the ATM-locations replacement. */
@RunWith(AppTestRunner.class)
public class AtmFinderTest {
    /**
     * Expected pin positions; tests compare them by LatLng equality with the pins the map holds.
     */
    private static final LatLng CITY_HALL_PLAZA = new LatLng(40.7127, -74.0059);
    private static final LatLng CHARING_CROSS = new LatLng(51.5081, -0.1248);

    /**
     * Replaced on every openFinder call; the rationale test opens a second finder, and the later
     * checks refer to that one.
     */
    private ATMFinderActivity finder;
    private HostMap map;

    @Before
    public void servers() {
        Host.startServers();
    }

    /** Opens the finder from the landing screen and hands it the host's map once the map is ready. */
    private void openFinder() {
        Activity landing = Host.launch(LandingScreenActivity.class);
        Host.tap(landing.findViewById(R.id.atm_finder_option_layout));
        finder = (ATMFinderActivity) Host.follow();
        map = new HostMap();
        // The map is handed over through onMapReady before settling, so every later map call the
        // activity makes reaches HostMap.
        finder.onMapReady(map.map);
        Host.settle();
    }

    private void search(String place) {
        Host.type(finder.findViewById(R.id.search_for_atm_edit_text), place);
        Host.tap(finder.findViewById(R.id.search_for_atm_button));
    }

    /** The phone's last known position (near Trafalgar Square), as its location service holds it. */
    private static void phoneIsNearTrafalgarSquare() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5080);
        here.setLongitude(-0.1281);
        // The fix is built as a GPS location but registered under the passive provider.
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
    }

    /** The system's answer to the location permission request, as the user gave it. */
    private void answerLocationRequest(boolean grant) {
        // Granting also updates the app's permission state so later checks see it; a denial only
        // reports the result.
        if (grant) {
            shadowOf(Host.app()).grantPermissions(ACCESS_FINE_LOCATION);
        }
        finder.onRequestPermissionsResult(0, new String[] {ACCESS_FINE_LOCATION},
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        Host.settle();
    }

    /**
     * A failure while building an info window becomes an AssertionError, because the settle
     * condition cannot throw checked exceptions.
     */
    private boolean everyPinHasItsInfoWindow() {
        try {
            for (LatLng pin : map.pins()) {
                if (map.infoWindow(pin) == null) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aPlaceSearchShowsItsAtmsAsPinsWithTheirDetails() throws Exception {
        openFinder();
        search("New York, United States");

        // Waits up to five seconds until there are two pins and each has its window.
        assertTrue(Host.settle(() -> map.markers.size() == 2 && everyPinHasItsInfoWindow(), 5000));
        assertEquals(Set.of(CITY_HALL_PLAZA, new LatLng(40.7102, -74.0080)), new HashSet<>(map.pins()));
        // Window texts are the name, then the address lines joined by a newline, then the features
        // one per line.
        assertEquals(List.of("City Hall Plaza", "Broadway\nNew York",
                        "Branch\nWheelchair Accessible\n24 Hour\nNo Access Fee\nChip Reader Enabled"),
                Host.texts(map.infoWindow(CITY_HALL_PLAZA)));
        List<Map<String, String>> searches = AtmServer.searches();
        assertEquals(1, searches.size());
        // The search text is split at the comma, and the country name is sent as a three-letter
        // code.
        assertEquals("New York", searches.get(0).get("City"));
        assertEquals("USA", searches.get(0).get("Country"));
    }

    @Test
    public void nearMeAsksForTheLocationThenShowsTheAtmsAroundIt() throws Exception {
        phoneIsNearTrafalgarSquare();
        openFinder();
        // Opening the finder asks for fine location before anything is searched.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(finder).getLastRequestedPermission().requestedPermissions[0]);
        answerLocationRequest(true);

        assertTrue(Host.settle(() -> map.markers.size() == 3 && everyPinHasItsInfoWindow(), 5000));
        assertTrue(map.myLocationEnabled);
        // Near-me windows add a distance line after the address, measured from the phone's
        // position.
        assertEquals(List.of("Charing Cross Station", "Strand\nLondon", "Distance: 0.3 km",
                "Railway Station\n24 Hour\nChip Reader Enabled"), Host.texts(map.infoWindow(CHARING_CROSS)));
        assertEquals(1, AtmServer.searches().size());
        // The latitude 51.5080 is sent as 51.508.
        assertEquals("51.508", AtmServer.searches().get(0).get("Latitude"));
    }

    @Test
    public void aRefusedLocationSearchesNothingAndTheNextVisitGivesTheRationale() {
        phoneIsNearTrafalgarSquare();
        openFinder();
        answerLocationRequest(false);
        // After the denial the next visit should show a rationale, so the second finder shows it
        // in an alert instead of searching.
        shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        openFinder();

        assertEquals(finder.getString(R.string.atm_location_rationale),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(AtmServer.searches().isEmpty());
    }

    @Test
    public void offlineTheSearchNearMeGivesTheNetworkPrompt() {
        phoneIsNearTrafalgarSquare();
        shadowOf(Host.app()).grantPermissions(ACCESS_FINE_LOCATION);
        // With no active network, the finder shows the network_status fragment and never queries
        // the server.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openFinder();

        assertNotNull(finder.getFragmentManager().findFragmentByTag("network_status"));
        assertTrue(AtmServer.searches().isEmpty());
    }

    @Test
    public void searchesAgainNoAtmsAndAnEmptySearch() {
        openFinder();
        search("London, United Kingdom");
        assertTrue(Host.settle(() -> map.markers.size() == 4 && everyPinHasItsInfoWindow(), 5000));
        search("London, United Kingdom");
        // Searching the same place again sends a second query, and the pins still number four
        // rather than doubling.
        assertTrue(Host.settle(() -> AtmServer.searches().size() == 2 && map.markers.size() == 4 && everyPinHasItsInfoWindow(), 5000));

        search("Reykjavik, Iceland");
        // An answer with no ATMs ends in a toast naming the search text, and the query is still
        // recorded.
        assertEquals("No ATMs were found for \"Reykjavik, Iceland\"", ShadowToast.getTextOfLatestToast());
        assertEquals("ISL", AtmServer.searches().get(2).get("Country"));
        search("Reykjavik, Iceland)");                    // a stray bracket: no country, still searched
        assertEquals(null, AtmServer.searches().get(3).get("Country"));
        // An empty search sends nothing, so the count stays at four.
        search("");
        assertEquals(4, AtmServer.searches().size());
    }

    @Test
    public void anAnswerWithoutAtmsShowsNoAtms() {
        openFinder();
        // The server's HttpServer is reached by reflection to add a context that answers 200 with
        // no ATMs; finally removes it so later tests don't see it.
        com.sun.net.httpserver.HttpServer http = ReflectionHelpers.getField(AtmServer.running(), "http");
        http.createContext("/atms/v1/atm", exchange -> {
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        try {
            search("Paris, France");
        } finally {
            http.removeContext("/atms/v1/atm");
        }
        assertEquals("No ATMs were found for \"Paris, France\"", ShadowToast.getTextOfLatestToast());
    }
}
