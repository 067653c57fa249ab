/*
 * Converts an amount between two currencies picked in spinners, using exchange rates kept as a
 * JSON file in app storage and downloaded again when that file is missing or more than a day old.
 * On each resume getFxRates reads the cached file. Current data fills the spinners directly;
 * otherwise refreshFXRates starts an FXRateRetriever, which downloads the rates off the main
 * thread, stamps them with the retrieval time, writes them to the cache and repopulates the
 * spinners. Typing in fromField, picking a spinner item and pressing the toggle button all
 * recompute the read-only toField through updateToFieldWithConvertedAmount. These handlers read
 * fxRates, so they rely on rates having been loaded first.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.AnalyticsTrackerUtilities;
import com.priverix.mobileaccountmanagement.Utilities.DateUtilities;
import com.priverix.mobileaccountmanagement.Utilities.FXCalculator;
import com.priverix.mobileaccountmanagement.Utilities.FileUtilities;
import com.priverix.mobileaccountmanagement.Utilities.MoneyUtilities;
import com.priverix.mobileaccountmanagement.Utilities.NetworkUtilities;
import com.priverix.mobileaccountmanagement.Utilities.ViewEnabler;
import com.priverix.mobileaccountmanagement.adapters.CurrencyLongNameFilterListAdapter;
import com.priverix.mobileaccountmanagement.customcontrols.TopupAmountField;
import com.priverix.mobileaccountmanagement.data.FXRates;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FXCalculatorActivity extends MobileAccountManagementActivity {

    /**
     * Holds the most recent download so onPause can cancel it; each refresh replaces it.
     */
    private FXRateRetriever fxRateRetriever;
    public static final String FX_RATES_JSON_FILENAME = "fxRates.json";
    /**
     * Key under which onPostExecute stores the download time in milliseconds before writing the
     * cache file.
     */
    public static final String RETRIEVAL_TIME_STAMP = "timeStamp";

    Spinner fromSpinner;
    Spinner toSpinner;

    TopupAmountField fromField;
    TopupAmountField toField;

    ObjectMapper mapper;

    private ViewGroup layout;
    private FXRates fxRates;

    public static final String DEFAULT_FROM_CURRENCY_GBP_SHORT_NAME = "GBP";
    /**
     * populateSpinners matches these names case-insensitively against the rate map keys, so they
     * only take effect if a key is spelled the same way.
     */
    public static final String DEFAULT_FROM_CURRENCY_GBP = "United Kingdom Pound";
    public static final String DEFAULT_TO_CURRENCY_EURO = "EURO";

    /**
     * Lets the first typed amount be tracked once as a conversion. It is cleared after that
     * tracking or after any user spinner selection, so later typing is not tracked.
     */
    private boolean trackUserTypingAsNoSpinnerSelectionHasOccurred = true;

    @Override
    protected void doBackgroundCheck() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fxcalculator);

        layout = (ViewGroup)findViewById(R.id.fx_calc_layout);
        mapper = new ObjectMapper();

        // Only listeners are wired here; the spinners get adapters in onResume, once rates are
        // loaded.
        setUpButtons();
        setUpFieldsAndSpinners();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rates are reloaded on every resume, because onPause cancels any download still running.
        getFxRates();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.progress_with_refresh, menu);
        return true;
    }

    private void setUpButtons() {
        final Button button = (Button) findViewById(R.id.button_continue);
        button.setText(R.string.toggle_conversion_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCurrencies();
            }
        });

    }

    /**
     * A true firstTimeRefresh makes the new data select the default currencies. Offline, a network
     * prompt is shown, and on a first refresh the layout is disabled because there are no rates to
     * convert with. Online, the layout stays disabled during the download, and only a successful
     * onPostExecute enables it again.
     */
    private void refreshFXRates(boolean firstTimeRefresh) {
        if (!NetworkUtilities.isOnline(this)) {
            NetworkUtilities.getNetworkStatusErrorPrompt(this, false);
            if (firstTimeRefresh) {
                enableViews(layout, false);
            }
        } else {
            enableViews(layout, false);
            fxRateRetriever = new FXRateRetriever(firstTimeRefresh);
            fxRateRetriever.execute(getApplicationProperties().fx_rates_url);
        }
    }

    private void setUpFieldsAndSpinners() {
        //*************************************************
        //      FROM
        //*************************************************

        fromSpinner = (Spinner) findViewById(R.id.currency_code_from);
        // onTouch marks the coming selection as the user's and returns false so the spinner still
        // handles the touch. onItemSelected acts only when that mark is set, so selections made in
        // code by populateSpinners or toggleCurrencies do not run it.
        SpinnerInteractionListener fromSpinnerListener = new SpinnerInteractionListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                userHasSelectedSpinner = true;
                return false;
            }

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (userHasSelectedSpinner) {
                    // Sets the input filter for the new currency, recomputes toField, then
                    // re-rounds fromField to the new currency's decimal places.
                    fromField.setCurrencyInputFilter(fxRates.getShortName((String) fromSpinner.getSelectedItem()));
                    updateToFieldWithConvertedAmount();
                    updateFieldWithCurrencyNoOfDecimalPlaces(fromField);
                    trackCurrencyConversion();
                    // Clears the mark so the next selection made in code is ignored again.
                    userHasSelectedSpinner = false;
                    trackUserTypingAsNoSpinnerSelectionHasOccurred = false;
                }
            }
        };
        fromSpinner.setOnItemSelectedListener(fromSpinnerListener);
        fromSpinner.setOnTouchListener(fromSpinnerListener);

        fromField = (TopupAmountField) findViewById(R.id.amount_from);
        fromField.setFieldListener(new TopupAmountField.TopupAmountFieldListener() {
            @Override
            public void enteredAmountHasChanged() {
                // If recomputing throws NumberFormatException, fromField is emptied instead of
                // showing a partial result.
                try {
                    updateToFieldWithConvertedAmount();

                    if (trackUserTypingAsNoSpinnerSelectionHasOccurred) {
                        trackCurrencyConversion();
                        trackUserTypingAsNoSpinnerSelectionHasOccurred = false;
                    }
                } catch (NumberFormatException e) {
                    fromField.setText("");
                }
            }

        });
        // On losing focus, a non-empty amount is padded with zeros for the selected currency.
        fromField.OnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (!fromField.isEmpty()) {
                        fromField.addSignificantZeros(fxRates.getShortName((String) fromSpinner.getSelectedItem()));
                    }
                }
            }

        });

        //*************************************************
        //      TO
        //*************************************************

        toSpinner = (Spinner) findViewById(R.id.currency_code_to);
        SpinnerInteractionListener toSpinnerListener = new SpinnerInteractionListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                userHasSelectedSpinner = true;
                return false;
            }

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (userHasSelectedSpinner) {
                    // Only toField's filter and value change here; fromField keeps its currency,
                    // so it is not re-rounded.
                    toField.setCurrencyInputFilter(fxRates.getShortName((String) toSpinner.getSelectedItem()));
                    updateToFieldWithConvertedAmount();
                    trackCurrencyConversion();
                    userHasSelectedSpinner = false;
                    trackUserTypingAsNoSpinnerSelectionHasOccurred = false;
                }
            }
        };

        toSpinner.setOnItemSelectedListener(toSpinnerListener);
        toSpinner.setOnTouchListener(toSpinnerListener);
        toField = (TopupAmountField) findViewById(R.id.amount_to);
        // toField only shows results. enableViews treats it as an exception, so it stays disabled.
        toField.setEnabled(false);
    }

    /**
     * Rounds the field's value half-up to the sub-unit of its selected currency and writes it
     * back, with any trailing point removed.
     */
    private void updateFieldWithCurrencyNoOfDecimalPlaces(TopupAmountField field) {
        String fromValue = MoneyUtilities.round(String.valueOf(field.getValue()), field.getSubUnitOfSelectedCurrency(), RoundingMode.HALF_UP);
        field.setText(handleZeroDecimalPlaces(fromValue));
    }

    /**
     * Strips one trailing decimal point, which a round to zero places can leave. For example,
     * "100." becomes "100", while "12.50" is returned unchanged.
     */
    private String handleZeroDecimalPlaces(String amount) {
        if (amount.endsWith(".")) {
            return amount.substring(0, amount.length() - 1);
        } else {
            return amount;
        }
    }

    private void trackCurrencyConversion() {
        Object fromCurrency = fromSpinner.getSelectedItem();
        Object toCurrency = toSpinner.getSelectedItem();
        // The event label uses the string form of each spinner's selected item.
        AnalyticsTrackerUtilities.trackEvent(mFirebaseAnalytics, "FX Calculator", "FX conversion", String.format("From %s to %s", fromCurrency, toCurrency));
    }

    /**
     * Converts fromField's value from the "from" currency to the "to" currency with fxRates,
     * rounds it half-up to the "to" currency's sub-unit and writes it to toField. Both spinners
     * must have a selection.
     */
    private void updateToFieldWithConvertedAmount() {
        String from = fromSpinner.getSelectedItem().toString();
        String to = toSpinner.getSelectedItem().toString();
        String toValue = MoneyUtilities.round(String.valueOf(FXCalculator.calculateConversion(fxRates, from, to, fromField.getValue())), toField.getSubUnitOfSelectedCurrency(), RoundingMode.HALF_UP);
        toField.setText(handleZeroDecimalPlaces(toValue));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fxRateRetriever != null) {
            // A cancelled AsyncTask skips onPostExecute, so a cut-short download is never cached
            // or shown.
            fxRateRetriever.cancel(true);
        }
    }

    /**
     * There are three cases. A cache newer than 24 hours is shown at once. A stale cache shows its
     * date and starts a download with default currencies. With no cache, a download starts. Errors
     * reading or parsing the cache are only logged.
     */
    private void getFxRates() {
        if(isFxDataCached()){
            try {
                String fileContent = FileUtilities.getFileContentsAsString(new File(getFilesDir(), FX_RATES_JSON_FILENAME));
                fxRates = new FXRates(fileContent, mapper);
                if (isFxDataCurrent(fxRates)) {
                    updateRefreshDate(fxRates);
                    populateSpinners(fxRates, true);
                    // A download cancelled by onPause may have left the views disabled.
                    showProgressIndicator(false);
                    enableViews(layout, true);
                } else {
                    // The stale rates' date is shown while new rates download, but the spinners
                    // are not filled from stale data.
                    updateRefreshDate(fxRates);
                    refreshFXRates(true);
                }

            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else {
            try {
                refreshFXRates(true);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

        }

    }

    private boolean isFxDataCurrent(FXRates fxRates) {
        long timeStamp =  fxRates.getTimeStamp();
        return DateUtilities.timeIsWithinLast24Hours(timeStamp);
    }

    /**
     * Checks existence only; getFxRates checks the content and its age afterwards.
     */
    public boolean isFxDataCached() {
        File fxRatesFile = new File(getFilesDir(), FX_RATES_JSON_FILENAME);
        return (fxRatesFile.exists());
    }

    /**
     * Swaps the selected positions of the two spinners, so GBP to EURO becomes EURO to GBP. It
     * then updates toField's filter and value before re-rounding fromField to its new currency.
     * These selections come from code, so the spinner listeners ignore them.
     */
    private void toggleCurrencies() {
        int fromIndex = toSpinner.getSelectedItemPosition();
        int toIndex = fromSpinner.getSelectedItemPosition();
        toSpinner.setSelection(toIndex);
        fromSpinner.setSelection(fromIndex);
        toField.setCurrencyInputFilter(fxRates.getShortName((String) toSpinner.getSelectedItem()));
        updateToFieldWithConvertedAmount();
        fromField.setCurrencyInputFilter(fxRates.getShortName((String) fromSpinner.getSelectedItem()));
        updateFieldWithCurrencyNoOfDecimalPlaces(fromField);

    }

    /**
     * Shows the rates' timestamp in the device's default date-time format; null rates leave the
     * text unchanged.
     */
    private void updateRefreshDate(FXRates fxRates) {
        if (fxRates != null) {
            DateFormat df = DateFormat.getDateTimeInstance();
            long timeStamp =  fxRates.getTimeStamp();
            String date = df.format(new Date(timeStamp));
            String message = String.format(getString(R.string.refresh_fx_date), date);
            TextView textView = (TextView)findViewById(R.id.last_fx_refresh_date_text_view);
            textView.setText(message);
        }

    }

    /**
     * Downloads the rates as text in doInBackground, then on the main thread caches them with a
     * timestamp and refreshes the screen.
     */
    private class FXRateRetriever extends AsyncTask<String, Void, String> {
        /**
         * Used to populate spinners with none default values after the data has been refreshed by the user
         */
        private final boolean firstTimeRefresh;

        /**
         * Shows the progress indicator as soon as the task is built, before execute is called.
         */
        public FXRateRetriever(boolean firstTimeRefresh) {
            this.firstTimeRefresh = firstTimeRefresh;
            showProgressIndicator(true);
        }

        @Override
        protected String doInBackground(String... params) {
            // The response stays empty on a non-200 status or an IOException. new JSONObject("")
            // then throws in onPostExecute, which sends the task down the error path.
            String response = "";
            HttpURLConnection connection = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder builder = new StringBuilder();
                    String line = "";
                    // Lines are joined without separators, which is harmless for JSON.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    response = builder.toString();
                    reader.close();
                }
            } catch (IOException e) {
                Crashlytics.logException(e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // The retrieval time is added before caching so a later getFxRates can judge
                // whether the data is fresh.
                jsonObject.put(RETRIEVAL_TIME_STAMP, System.currentTimeMillis());
                File file = new File(getFilesDir(), FX_RATES_JSON_FILENAME);
                Writer writer = new BufferedWriter(new FileWriter(file));
                writer.write(jsonObject.toString());
                writer.close();
                // Built from the stamped string, so fxRates carries the same timestamp as the
                // cached file.
                fxRates = new FXRates(jsonObject.toString(), mapper);
                updateRefreshDate(fxRates);
                populateSpinners(fxRates, firstTimeRefresh);
                // Runs after the spinners are repopulated, so toField reflects the new rates and
                // selections.
                updateToFieldWithConvertedAmount();
                showProgressIndicator(false);
                enableViews(layout, true);
            } catch (Exception e) {
                Crashlytics.logException(e);
                // A failed download leaves the rates shown before it usable; the message also
                // puts the refresh button back.
                enableViews(layout, !firstTimeRefresh);
                showMessageDialog(getString(R.string.failed_to_get_data), getTitle().toString());
            }

        }
    }

    /**
     * Enables or disables every view in the layout through ViewEnabler except toField, which stays
     * read-only.
     */
    private void enableViews(ViewGroup layout, boolean isEnabled) {
        List<View> exceptionViews = new ArrayList<View>();
        exceptionViews.add(toField);
        ViewEnabler.enableViews(layout, isEnabled, exceptionViews);
    }

    /**
     * Finds the spinner positions by counting through the key set of getExchangeRates in iteration
     * order, and stops once both names are found. With keys [A, EURO, United Kingdom Pound] and
     * the defaults, "from" becomes 2 and "to" becomes 1. A name that is not found leaves its
     * position at -1. A refresh that is not the first keeps the current selections by name.
     */
    private void populateSpinners(FXRates fxRates, boolean firstTimeRefresh) {
        int firstPosition = -1;
        int secondPosition = -1;

        String from = DEFAULT_FROM_CURRENCY_GBP;
        String to = DEFAULT_TO_CURRENCY_EURO;
        if (!firstTimeRefresh) {
            from = fromSpinner.getSelectedItem().toString();
            to = toSpinner.getSelectedItem().toString();
        }
        int count = 0;
        for (String key : fxRates.getExchangeRates().keySet()) {

            if (key.equalsIgnoreCase(from)) {
                firstPosition = count;
            }

            if (key.equalsIgnoreCase(to)) {
                secondPosition = count;
            }

            if (firstPosition > -1 && secondPosition > -1) {
                break;
            }

            count++;
        }
        CurrencyLongNameFilterListAdapter fromListAdapter = new CurrencyLongNameFilterListAdapter(FXCalculatorActivity.this, fxRates);
        fromSpinner.setAdapter(fromListAdapter);

        fromSpinner.setSelection(firstPosition);
        // The filter is set after the selection so it matches the newly selected currency.
        fromField.setCurrencyInputFilter(fxRates.getShortName((String) fromSpinner.getSelectedItem()));

        CurrencyLongNameFilterListAdapter toListAdapter = new CurrencyLongNameFilterListAdapter(FXCalculatorActivity.this, fxRates);
        toSpinner.setAdapter(toListAdapter);

        toSpinner.setSelection(secondPosition);
        toField.setCurrencyInputFilter(fxRates.getShortName((String) toSpinner.getSelectedItem()));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false whatever the item, so normal menu processing continues.
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            // A refresh keeps the current selections unless the spinners have none yet.
            refreshFXRates(fromSpinner.getSelectedItem() == null);
        }
        return false;
    }

    /**
     * Shares userHasSelectedSpinner between one spinner's touch and selection callbacks; each
     * spinner gets its own instance.
     */
    abstract class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
        boolean userHasSelectedSpinner = false;

        @Override
        public abstract boolean onTouch(View view, MotionEvent motionEvent);

        @Override
        public abstract void onItemSelected(AdapterView<?> adapterView, View view, int i, long l);

        public void onNothingSelected(AdapterView<?> adapterView) {
            return;
        }
    }
}
