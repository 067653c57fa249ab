/*
 * Second step of revealing a card PIN. It reads the URI, expiry time, token and card serial passed
 * by step 1 and takes a three-character CVC from the user. An AsyncTask posts these with a
 * customer code to the PIN URI in the background. The reply is parsed on the main thread as a
 * plain digit string, a JSON object holding a PIN, or a JSON error message. A PIN appears in a
 * timed dialog, an invalid CVC inline, and other failures in a dialog; closing a dialog or
 * pressing back leads home.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.impl.http.SystemKeyStore;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.customcontrols.EditFieldWithPrompt;
import com.priverix.mobileaccountmanagement.fragments.MessageDialogFragment;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CardManagementRevealPinStep2Activity extends MobileAccountManagementActivity {

    public static final String URI = "REVEAL_PIN_URI";
    public static final String EXPIRY_DATE = "REVEAL_PIN_EXPIRY_DATE";
    public static final String TOKEN = "REVEAL_PIN_TOKEN";
    public static final String CARD_SERIAL = "CARD_SERIAL";

    /**
     * Created on the task's first run and reused by later submits; how it is built depends on
     * whether revealPinUri is relative.
     */
    private OkHttpClient client = null;
    private CallRevealPinUriTask callRevealPinUriTask;

    protected String cvcCode;
    private EditFieldWithPrompt cvcCodeView;

    /**
     * Set from the intent in getExtras. doInBackground may replace a relative value with the full
     * URL, so later runs see the absolute form.
     */
    protected String revealPinUri;
    protected Date revealPinExpiryDate;
    protected String revealPinToken;
    protected String revealPinSerial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reveal_pin_step_2);
        cvcCodeView = (EditFieldWithPrompt) findViewById(R.id.cvc_edit_field);
        getExtras();
    }

    @Override
    public void onResume() {
        // Focuses the CVC field and asks for the soft keyboard to stay visible before the activity
        // resumes, so the user can type straight away.
        cvcCodeView.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        super.onResume();
    }

    /**
     * Copies each extra only when present, and an absent one leaves its field null. The -1 default
     * is never used because hasExtra is checked first.
     */
    private void getExtras() {
        final Intent intent = getIntent();
        if (intent.hasExtra(URI)) {
            revealPinUri = intent.getStringExtra(URI);
        }
        if (intent.hasExtra(EXPIRY_DATE)) {
            revealPinExpiryDate = new Date(intent.getLongExtra(EXPIRY_DATE, -1));
        }
        if (intent.hasExtra(TOKEN)) {
            revealPinToken = intent.getStringExtra(TOKEN);
        }
        if (intent.hasExtra(CARD_SERIAL)) {
            revealPinSerial = intent.getStringExtra(CARD_SERIAL);
        }
    }

    public void onClickCVC2Submit(View view) {
        // Starts empty, so a valid submit clears any earlier message when showError runs at the
        // end.
        String error = "";
        cvcCode = cvcCodeView.toString();

        // Only a code of exactly three characters starts the request. Any other length shakes the
        // field and shows the prompt instead.
        if (cvcCode.length() == 3) {
               showProgressIndicator(true);
               getPIN();
        } else {
            shakeView(cvcCodeView);
            error = getString(R.string.complete_cvc_code);
        }

        showError(error);
    }

    private void getPIN() {
        // A new task is created on every submit, because an AsyncTask instance can be executed
        // only once.
        callRevealPinUriTask = new CallRevealPinUriTask();
        callRevealPinUriTask.execute();
    }

    private void showError(String error) {
        TextView errorView = (TextView) findViewById(R.id.errorMessage);
        errorView.setText(error);
    }

    /**
     * Both dialogs this screen shows use this listener, so dismissing either one navigates home.
     */
    final MessageDialogFragment.MessageDialogDismissListener messageDismissListener =
        new MessageDialogFragment.MessageDialogDismissListener() {
            @Override
            public void dialogClosed() {
                NavigateToHomeActivity();
            }
        };

    /**
     * Runs the network call off the main thread and returns the raw body, or null if setup or the
     * request fails; onPostExecute interprets the result.
     */
    class CallRevealPinUriTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {

            //create client on first use
            if (client == null) {
                // Only a value starting with "/" gets the custom trust setup, and any other value
                // is used as given with a default OkHttpClient. For a relative value, the scheme
                // and host come from the server_url resource, and path replaces its path: "/x"
                // becomes that scheme and host followed by "/x".
                if (revealPinUri.startsWith("/")) {
                    //relative endpoint: build full url from the server base url
                    revealPinUri = Uri.parse(getString(R.string.server_url)).buildUpon()
                        .path(revealPinUri)
                        .toString();

                    TrustManagerFactory tmf;
                    try {
                        tmf = TrustManagerFactory
                            .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        // Both stores come from SystemKeyStore, fetched with true and with false;
                        // only the one fetched with false is passed to the factory.
                        KeyStore systemKeyStore =
                            SystemKeyStore.getInstance(getApplication()).getTrustStore(getApplication(), true);
                        KeyStore devKeyStore =
                            SystemKeyStore.getInstance(getApplication()).getTrustStore(getApplication(), false);
                        Enumeration<String> systemAliases = systemKeyStore
                            .aliases();
                        // Copies every certificate from the first store into the second under the
                        // same alias, overwriting any entry with that alias, so the factory trusts
                        // both sets.
                        while (systemAliases.hasMoreElements()) {
                            String key = systemAliases.nextElement();
                            devKeyStore.setCertificateEntry(key,
                                systemKeyStore.getCertificate(key));
                        }
                        tmf.init(devKeyStore);
                        final SSLContext sslContext = SSLContext
                            .getInstance("SSL");
                        sslContext.init(null, tmf.getTrustManagers(),
                            new SecureRandom());
                        final TrustManager[] trustManagers = tmf
                            .getTrustManagers();

                        // OkHttp needs the X509TrustManager alongside the socket factory, so the
                        // first such manager from the factory is used and the loop stops.
                        for (TrustManager trustManager : trustManagers) {
                            if (trustManager instanceof X509TrustManager) {
                                client = new OkHttpClient.Builder()
                                    .sslSocketFactory(sslContext.getSocketFactory(),
                                        ((X509TrustManager) trustManager))
                                    .build();
                                break;
                            }
                        }
                    } catch (KeyManagementException | NoSuchAlgorithmException |
                             KeyStoreException | CertificateException e) {
                        // A trust setup failure is logged, and the task returns null, which
                        // onPostExecute shows as the generic failure dialog.
                        Crashlytics.logException(e);
                        return null;
                    }
                } else  {
                    //absolute endpoint: use a default client
                    client = new OkHttpClient();
                }
            }

            //create POST
            FormBody formBody = new FormBody.Builder()
                .add(getString(R.string.uri_request_customer_code), getString(R.string.customer_code))
                .add(getString(R.string.uri_request_card_serial), revealPinSerial)
                .add(getString(R.string.uri_request_token), revealPinToken)
                .add(getString(R.string.uri_request_cvc), cvcCode)
                .build();
            // The form field names and the customer code come from string resources; the request
            // posts them, with the serial, token and CVC, to revealPinUri.
            Request request = new Request.Builder()
                .url(revealPinUri)
                .post(formBody)
                .build();


            //execute POST
            try {
                Response response = client.newCall(request).execute();
                // A missing body yields null, and a present one is returned as text for
                // onPostExecute to parse; a network failure is logged and also returns null.
                return response.body() != null ? response.body().string() : null;
            } catch (IOException e) {
                Crashlytics.logException(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String pin) {
            // Starts with the generic message, which stays for a null body, a JSON reply with
            // neither key, an unknown server error or unparseable text.
            String error = getString(R.string.failed_to_get_data); //set default

            // Becomes true only for an invalid CVC, the one case shown inline instead of in a
            // dialog.
            boolean displayToUser = false;

            //parse response
            if (pin != null) {

                // A reply of digits only, such as "1234", is taken as the PIN itself, while
                // something like "12a4" fails the match and is parsed as JSON.
                if (pin.matches("^\\d+$")) {
                    //OK - server responded with a plain numeric PIN
                } else {
                    try {
                        JSONObject serverResponse = new JSONObject(pin);
                        //Server responded with json holding either key PIN or an error message
                        if (serverResponse.has("PIN")) {
                            // A JSON reply such as {"PIN":"1234"} replaces the raw text with the
                            // PIN value.
                            pin = serverResponse.getString("PIN");
                        } else if (serverResponse.has("errorMessage")) {
                            final String serverError = serverResponse.getString("errorMessage");

                            int errorCode = -1; // -1 = unhandled

                            switch (serverError){ //map known server errors to 0 - 3
                                case "INVALID CVC2":
                                    errorCode = 0;
                                    break;
                                case "MAX PIN TRIES EXCEEDED":
                                    errorCode = 1;
                                    break;
                                case "MAX TOKEN TRIES EXCEEDED":
                                    errorCode = 2;
                                    break;
                                case "INVALID TOKEN":
                                    errorCode = 3;
                                    break;
                            }

                            // For example, "MAX PIN TRIES EXCEEDED" gives 1 and the max attempts
                            // message in a dialog. "INVALID CVC2" gives 0, clears the field and
                            // keeps the user here to retry.
                            switch (errorCode) {
                                case 0:
                                    error = getString(R.string.reveal_pin_invalid_cvc);
                                    cvcCodeView.setText("");//clear cvc code locally
                                    displayToUser = true;// shown inline so the user can retry
                                    break;
                                case 1:
                                    error = getString(R.string.reveal_pin_max_pin_attempts);
                                    break;
                                case 2:
                                    error = getString(R.string.reveal_pin_max_token_attempts);
                                    break;
                                case 3:
                                    error = getString(R.string.reveal_pin_expired);
                                    break;
                                default: //unhandled server error: keep the generic message
                                    break;
                            }

                            pin = null; // set null for flow control from response
                        } else {
                            pin = null; // neither PIN nor error message
                        }

                    } catch (JSONException e) {
                        Crashlytics.logException(e);
                        pin = null; // set null for flow control from error
                    }
                }
            }// else no PIN return - generic server error defaulted.


            if (pin != null) {

                // Integer division turns pin_reveal_time into whole seconds for the message text,
                // so 10000 shows 10 and 1500 shows 1. The undivided value goes to
                // showMessageDialog.
                final int seconds = getResources().getInteger(R.integer.pin_reveal_time) / 1000;

                showMessageDialog(
                    String.format(
                        getString(R.string.reveal_pin_message),
                        seconds,
                        pin
                    ),
                    getString(R.string.reveal_pin_pin),
                    getResources().getInteger(R.integer.pin_reveal_time),
                    messageDismissListener
                );

            } else {
                if(displayToUser) { //invalid CVC shown inline
                    showError(error);
                } else {// any other error shown in a dialog
                    showMessageDialog(error,
                        getString(R.string.reveal_pin_pin),
                        messageDismissListener);
                }

            }

            // Runs after every branch above, so the indicator turned on by onClickCVC2Submit is
            // turned off whichever way the reply was handled.
            showProgressIndicator(false);
        }
    }

    @Override
    public void onBackPressed()
    {
        // go home instead of the default back behaviour
        NavigateToHomeActivity();
    }

    /**
     * Goes home and finishes this screen when signed in. Otherwise System.exit(0) ends the whole
     * process instead of returning to earlier screens.
     */
    private void NavigateToHomeActivity() {
        if (MAMClient.instance().isSignedIn()) {
            final Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            System.exit(0);
        }
    }

}
