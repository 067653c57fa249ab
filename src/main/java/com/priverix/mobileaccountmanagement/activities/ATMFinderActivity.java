/*
 * Shows a map of ATMs near the phone's last known location, or near text the user types, fetched
 * over HTTP with an OAuth-signed request. onCreate asks for the map asynchronously, and onMapReady
 * then wires the search field and button, sets up marker clustering and info windows, and calls
 * setLocationFromPhone. That method either asks for location permission or starts an ATMGetter for
 * the last known fix. ATMGetter loads a PKCS12 private key from the app assets and fetches the ATM
 * list on a worker thread. On the UI thread it parses the "Atms" field with Jackson and hands the
 * results to redrawAtms, which refills the clusters and fits the camera to every pin.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.ATMFinderUtilities;
import com.priverix.mobileaccountmanagement.Utilities.NetworkUtilities;
import com.priverix.mobileaccountmanagement.Utilities.ViewEnabler;
import com.priverix.mobileaccountmanagement.adapters.ATMInfoWindowAdapter;
import com.priverix.mobileaccountmanagement.data.atm.Atm;
import com.priverix.mobileaccountmanagement.data.atm.Atms;
import com.priverix.mobileaccountmanagement.interceptors.MastercardOauthInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements OnMapReadyCallback, so onMapReady runs only once the fragment's map is available, and
 * nothing that touches map or clusterManager is set up before then.
 */
public class ATMFinderActivity extends MobileAccountManagementActivity implements OnMapReadyCallback {
    /**
     * Null until onMapReady assigns it, which is why redrawAtms checks it before drawing.
     */
    private GoogleMap map;
    /**
     * Groups nearby ATM markers into clusters. It is also the camera listener, so it re-clusters
     * when the zoom changes.
     */
    private ClusterManager<Atm> clusterManager;
    private LocationManager locManager;
    /**
     * Holds the marker-to-Atm map that AtmRenderer fills and redrawAtms resets, so an info window
     * can find the ATM behind a tapped marker.
     */
    private ATMInfoWindowAdapter infoWindowAdapter;
    private EditText searchEditText;
    private ViewGroup layout;
    /**
     * Set by whichever ATMGetter constructor ran last, and read by displayNoAtmsFoundMessage to
     * choose between the typed-search message and the location message.
     */
    private boolean userSearch = false;

    private static final int ATM_ACCESS_FINE_LOCATION = 0;
    /**
     * Name of the top-level JSON field that holds the ATM array in the response.
     */
    private static final String ATMS = "Atms";
    /**
     * Package checked in onMapReady to decide whether the map toolbar stays enabled.
     */
    private static final String GOOGLE_MAPS_PACKAGE_NAME = "com.google.android.apps.maps";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atm_finder);
        layout = (ViewGroup) findViewById(R.id.atm_finder_layout);
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The callback arrives later on the main thread, and searchEditText, map and
        // clusterManager are only assigned there.
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.progress_with_no_refresh, menu);
        return true;
    }

    /**
     * Hides the keyboard only when some view has focus, because getCurrentFocus can return null.
     * An empty field is dropped by refreshATMs(String).
     */
    private void searchForATMs() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        refreshATMs(searchEditText.getText().toString());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        searchEditText = (EditText) findViewById(R.id.search_for_atm_edit_text);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Searches only on the key-up of an Enter key event. Editor actions that arrive
                // with a null event do nothing, but true is returned in every case, so the action
                // is always consumed.
                if (event != null && (event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    searchForATMs();
                }
                return true;
            }
        });

        // The search button is enabled only here, after the map callback has assigned the fields
        // that a search result will need.
        Button button = (Button) findViewById(R.id.search_for_atm_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchForATMs();
            }
        });
        button.setEnabled(true);

        // Built before clustering starts because the renderer's onClusterItemRendered writes into
        // this adapter.
        infoWindowAdapter = new ATMInfoWindowAdapter(this, locManager);
        map = googleMap;

        // Disable toolbar if Google maps is disabled or not installed
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(GOOGLE_MAPS_PACKAGE_NAME, 0);
            if (!info.enabled) {
                map.getUiSettings().setMapToolbarEnabled(false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A Maps app that is not installed is handled the same way as one that is disabled.
            map.getUiSettings().setMapToolbarEnabled(false);
        }

        // Assigned before new AtmRenderer() because the renderer's constructor passes the map and
        // clusterManager fields to its superclass.
        clusterManager = new ClusterManager<>(this, map);
        clusterManager.setRenderer(new AtmRenderer());
        map.setInfoWindowAdapter(infoWindowAdapter);
        map.setOnCameraChangeListener(clusterManager);
        // Runs last so the map is ready when the location lookup enables the my-location layer and
        // moves the camera.
        setLocationFromPhone();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant EasyPermissions runs setLocationFromPhone, the @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Runs directly from onMapReady and again through EasyPermissions after a grant. If permission
     * is denied, nothing loads until the user searches.
     */
    @AfterPermissionGranted(ATM_ACCESS_FINE_LOCATION)
    private void setLocationFromPhone() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            map.setMyLocationEnabled(true);
            // The passive provider returns a cached fix without starting a location request. When
            // it returns null, the map keeps its default view and no fetch is started.
            Location location = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location != null) {
                refreshATMs(location);
                CameraUpdate cameraPosition =
                        CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15);
                map.animateCamera(cameraPosition);
            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.atm_location_rationale), ATM_ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * The constructors run on the calling UI thread, doInBackground runs on a worker thread and
     * onPostExecute runs back on the UI thread. doInBackground returns null for any failure
     * (offline, key loading, I/O or a non-2xx status) and "" for a missing body, so onPostExecute
     * can tell a failure from an empty reply.
     */
    private class ATMGetter extends AsyncTask<Void, Void, String> {
        private String atmSearchString;

        ATMGetter(Location location) {
            userSearch = false;
            atmSearchString = ATMFinderUtilities.buildLocationSearchString(location);
        }

        ATMGetter(String searchString) {
            userSearch = true;
            // The progress indicator is shown only for typed searches and is cleared in
            // onPostExecute for both kinds.
            showProgressIndicator(true);
            atmSearchString = ATMFinderUtilities.buildUserSearchString(searchString);
        }

        @Override
        protected void onPreExecute() {
            // Disables every view in the layout while the request is in flight; onPostExecute
            // enables them again.
            enableViews(layout, false);
        }

        @Override
        protected String doInBackground(Void... params) {
            String body;
            if (!NetworkUtilities.isOnline(ATMFinderActivity.this)) {
                NetworkUtilities.getNetworkStatusErrorPrompt(ATMFinderActivity.this, false);
                return null;
            } else {
                String consumerKey = getString(R.string.o_auth_mastercard_consumer_key);
                String keyStoreName = getString(R.string.o_auth_mastercard_file_name);
                String keyStorePassword = getString(R.string.o_auth_mastercard_file_pass);
                String uri = getString(R.string.o_auth_mastercard_url) + atmSearchString;
                PrivateKey privateKey;
                try {
                    // The keystore comes from the app assets, and its name and password come from
                    // string resources.
                    InputStream is = getAssets().open(keyStoreName);
                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    keyStore.load(is, keyStorePassword.toCharArray());
                    // Takes the key under the first alias in the store and unlocks it with the
                    // same password used for the store itself.
                    privateKey = (PrivateKey) keyStore.getKey(keyStore.aliases().nextElement(), keyStorePassword.toCharArray());
                    is.close();
                } catch (IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyStoreException e) {
                    return null;
                }
                // The interceptor signs every request made through this client with the consumer
                // key and private key.
                MastercardOauthInterceptor.Builder mastercardOauthInterceptorBuilder = new MastercardOauthInterceptor.Builder();
                mastercardOauthInterceptorBuilder.consumerKey(consumerKey);
                mastercardOauthInterceptorBuilder.privateKey(privateKey);
                OkHttpClient client = new OkHttpClient.Builder()
                        .addInterceptor(mastercardOauthInterceptorBuilder.build())
                        .build();
                // The URL is the base address from resources followed by the query that the
                // constructor built from a location or from the search text.
                Request request = new Request.Builder().url(uri).build();

                Response response;
                try {
                    response = client.newCall(request).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                // A non-2xx status is treated like a network failure. The response is closed here
                // because its body is never read.
                if (!response.isSuccessful()) {
                    response.close();
                    return null;
                }

                try {
                    if (response.body() != null) {
                        // string() reads the whole body into memory.
                        body = response.body().string();
                    } else {
                        body = null;
                    }
                } catch (IOException e) {
                    return null;
                }
            }
            // A missing body becomes "", which keeps null reserved for failures.
            return body == null ? "" : body;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs for every result, including failures, so the progress indicator and the
            // disabled views are always restored.
            showProgressIndicator(false);
            enableViews(layout, true);

            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode;
            Atms atms;
            if (result == null) {
                displayNetworkErrorMessage();
            } else {
                try {
                    rootNode = objectMapper.readTree(result);
                    // If the "Atms" field is absent, rootNode.get returns null and convertValue
                    // then yields null, which the check below treats as no results.
                    atms = objectMapper.convertValue(rootNode.get(ATMS), Atms.class);
                    // A missing Atms field, or a missing or empty array, counts as "no results", not
                    // as an error.
                    if (atms == null || atms.getAtms() == null || atms.getAtms().length == 0) {
                        displayNoAtmsFoundMessage();
                    } else {
                        redrawAtms(atms);
                    }
                } catch (IOException e) {
                    // Malformed JSON is reported with the same message as a network failure.
                    displayNetworkErrorMessage();
                }
            }
        }
    }

    /**
     * Draws each ATM as a pin at its own latitude and longitude, and records every rendered marker
     * against its Atm for the info window adapter.
     */
    private class AtmRenderer extends DefaultClusterRenderer<Atm> {

        AtmRenderer() {
            super(getApplicationContext(), map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(Atm atm, MarkerOptions markerOptions) {
            markerOptions.position(new LatLng(atm.getAtmLocation().getAtmLatLong().getLatitude(), atm.getAtmLocation().getAtmLatLong().getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
        }

        @Override
        protected void onClusterItemRendered(Atm atm, Marker marker) {
            super.onClusterItemRendered(atm, marker);
            // This mapping is what lets the info window adapter look up the ATM for a tapped
            // marker.
            infoWindowAdapter.addMarkerAndAtmToHashMap(marker, atm);
        }
    }

    private void refreshATMs(Location location) {
        new ATMGetter(location).execute();
    }

    /**
     * An empty search string is ignored, so no request is sent and no message is shown.
     */
    private void refreshATMs(String searchString) {
        if (searchString.equals("")) {
            return;
        }
        new ATMGetter(searchString).execute();
    }

    /**
     * Clears the old items and the marker map first, so markers and info windows from the previous
     * search do not remain. onPostExecute calls this only with a non-empty array, which
     * LatLngBounds.Builder.build needs to have at least one point to include.
     */
    private void redrawAtms(Atms atms) {
        if (map != null) {
            clusterManager.clearItems();
            infoWindowAdapter.resetMarkerAtmHashMap();
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (int i = 0; i < atms.getAtms().length; i++) {
                Atm atm = atms.getAtms()[i];
                clusterManager.addItem(atm);
                boundsBuilder.include(atm.getPosition());
            }
            // cluster() applies the items added above to the map.
            clusterManager.cluster();
            LatLngBounds bounds = boundsBuilder.build();
            CameraUpdate cameraPosition =
                    CameraUpdateFactory.newLatLngBounds(bounds, 50);
            map.animateCamera(cameraPosition);
        }
    }

    /**
     * For a typed search, the message appends the field's current text followed by a closing
     * quote. Otherwise the plain location message is shown.
     */
    private void displayNoAtmsFoundMessage() {
        Toast toast = Toast.makeText(this, userSearch ? getString(R.string.no_atms_found_for) +
                searchEditText.getText().toString() + "\"" : getString(R.string.no_atms_found), Toast.LENGTH_SHORT);
        toast.show();
    }

    private void displayNetworkErrorMessage() {
        Toast toast = Toast.makeText(this, getString(R.string.failed_to_get_data), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Passes null as ViewEnabler's third argument and toggles the views under the given layout.
     */
    private void enableViews(ViewGroup layout, boolean enable) {
        ViewEnabler.enableViews(layout, enable, null);
    }

    @Override
    protected void doBackgroundCheck() {
    }
}
