/*
 * Shows the pre-login landing screen: a sign-in button, a registration entry shown only when the
 * SDK allows it, four option tiles and a banner. The tiles open the currency calculator, the
 * order-currency page, the ATM finder and the shop finder. Application properties supply the two
 * web page URLs. A background AsyncTask downloads the banner image and turns it into a base64 data
 * URL. That URL is loaded into a WebView that scales itself to its width and opens a link in the
 * browser on a single tap.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.BrowserUtilities;
import com.priverix.mobileaccountmanagement.application.AccountManager;
import com.priverix.mobileaccountmanagement.data.ApplicationProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Application landing screen.
 */
public class LandingScreenActivity extends Activity {

    /**
     * Read once in onCreate and used later by the web-page click listeners.
     */
    private ApplicationProperties applicationProperties;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object must be an AccountManager, or this cast throws.
        AccountManager application = (AccountManager) this.getApplication();
        applicationProperties = application.getApplicationProperties();

        setContentView(R.layout.activity_landing_screen);
        setUpOptions();
        setUpBanner();
    }

    /**
     * Configure action buttons.
     */
    private void setUpOptions() {
        View view = findViewById(R.id.login_button);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LandingScreenActivity.this, MainActivity.class));
                // Finished so that pressing back from MainActivity does not return to this screen.
                finish();
            }
        });

        // HomeActivity.onCreate calls setRegistrationAllowed with false, and this check decides
        // whether the registration layout is shown at all.
        if (MAMClient.instance().isRegistrationAllowed(getApplication())) {
            view = findViewById(R.id.register_new_account_layout);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(LandingScreenActivity.this, RegisterStep1Activity.class));
                }
            });
        }

        Button fxCalcOptionButton = (Button) findViewById(R.id.fx_calc_option_button);
        fxCalcOptionButton.setBackgroundColor(getResources().getColor(R.color.tui_dark_blue));
        view = findViewById(R.id.fx_calc_option_layout);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), FXCalculatorActivity.class));
            }
        });
        TextView fxCalcTextView = (TextView) findViewById(R.id.fx_calc_option_text_view);
        fxCalcTextView.setText(getString(R.string.currency_calc));

        Button orderCurrencyOptionButton = (Button) findViewById(R.id.order_currency_option_button);
        orderCurrencyOptionButton.setBackgroundColor(getResources().getColor(R.color.tui_dark_blue));
        view = findViewById(R.id.order_currency_option_layout);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), OrderCurrencyWebActivity.class);
                intent.putExtra(OrderCurrencyWebActivity.URL, applicationProperties.order_currency_url);
                // The title goes as a string resource id under the ShopFinderWebActivity.TITLE
                // key, as HomeActivity does.
                intent.putExtra(ShopFinderWebActivity.TITLE, R.string.order_currency);
                startActivity(intent);
            }
        });
        TextView orderCurrencyTextView = (TextView) findViewById(R.id.order_currency_option_text_view);
        orderCurrencyTextView.setText(getString(R.string.order_currency));

        Button atmFinderOptionButton = (Button) findViewById(R.id.atm_finder_option_button);
        atmFinderOptionButton.setBackgroundColor(getResources().getColor(R.color.tui_dark_blue));
        view = findViewById(R.id.atm_finder_option_layout);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ATMFinderActivity.class));
            }
        });
        TextView atmFinderTextView = (TextView) findViewById(R.id.atm_finder_option_text_view);
        atmFinderTextView.setText(getString(R.string.find_an_atm));

        Button shopFinderOptionButton = (Button) findViewById(R.id.shop_finder_option_button);
        shopFinderOptionButton.setBackgroundColor(getResources().getColor(R.color.tui_dark_blue));
        view = findViewById(R.id.shop_finder_option_layout);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ShopFinderWebActivity.class);
                intent.putExtra(ShopFinderWebActivity.URL, applicationProperties.shop_finder_url);
                intent.putExtra(ShopFinderWebActivity.TITLE, R.string.find_a_shop);
                startActivity(intent);
            }
        });
        TextView shopFinderTextView = (TextView) findViewById(R.id.shop_finder_option_text_view);
        shopFinderTextView.setText(getString(R.string.find_a_shop));
    }

    /**
     * Configure and display the banner ad.
     */
    private void setUpBanner() {
        // The URL comes from a string resource; the download runs off the main thread, and the
        // result comes back in onPostExecute.
        new LoadBannerTask(getString(R.string.bannerImageUrl)).execute();
    }

    /**
     * Inner, non-static class, so it can call the activity's findViewById and getString.
     */
    class LoadBannerTask extends AsyncTask<Void, Void, String> {

        private final String bannerImageUrl;

        private LoadBannerTask(String bannerImageUrl) {
            this.bannerImageUrl = bannerImageUrl;
        }

        @Override
        protected String doInBackground(Void... params) {
            // A null or empty URL skips the download, and the null result hides the banner.
            if (bannerImageUrl == null || bannerImageUrl.isEmpty()) {
                return null;
            } else {
                try {
                    return getBannerAsBase64Url(this.bannerImageUrl);
                } catch (IOException e) {
                    // An IOException is logged and falls through to the null return, which hides
                    // the banner.
                    Crashlytics.logException(e);
                }
            }
            return null;
        }

        /**
         * onPostExecute displays the results of the AsyncTask.
         */
        @Override
        protected void onPostExecute(final String result) {
            // Runs on the UI thread, so views can be changed here.
            final WebView bannerView = (WebView)findViewById(R.id.bannerView);
            if (result != null) {
                bannerView.setVisibility(View.VISIBLE);
            } else {
                bannerView.setVisibility(View.GONE);
            }
            bannerView.loadUrl(result);

            // Waits until the WebView is laid out with a positive width, scales once, then removes
            // itself so later layouts keep that scale.
            bannerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(ViewCompat.isLaidOut(bannerView)) {
                            int width = bannerView.getWidth();

                            if(width > 0) {
                                int img_width = Integer.parseInt(getString(R.string.bannerWidth));
                                // The scale is a percent of the image width: a 1080 px view and a
                                // bannerWidth of 540 give 1080 / 540 * 100 = 200.
                                Double scale = ((float) width / (float) img_width) * 100.0;
                                bannerView.setInitialScale(scale.intValue());
                                bannerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
                }
            );

            bannerView.setOnTouchListener(new View.OnTouchListener() {
                // SingleTapConfirm returns true only from onSingleTapUp, so the detector reports
                // true for a tap and not for scrolls or long presses.
                final GestureDetector gestureDetector = new GestureDetector(LandingScreenActivity.this, new SingleTapConfirm());

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (gestureDetector.onTouchEvent(event))
                        BrowserUtilities.launchBrowser(LandingScreenActivity.this, getString(R.string.bannerLinkUrl));
                    // Every touch is consumed, so the WebView never scrolls or follows links by
                    // itself.
                    return true;
                }

                class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
                    @Override
                    public boolean onSingleTapUp(MotionEvent event) {
                        return true;
                    }
                }
            });
        }

        /**
         * Download the banner image from bannerImageUrl.
         *
         * @param imageURL Banner image url
         * @return base64 data url of the image, or null
         */
        private String getBannerAsBase64Url(String imageURL) throws IOException {
            URL url = new URL(imageURL);
            HttpURLConnection imageHttpConnection = (HttpURLConnection) url.openConnection();
            imageHttpConnection.setRequestMethod("GET");
            imageHttpConnection.connect();
            // Any status other than 200 returns null, which hides the banner.
            if (imageHttpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String contentType = imageHttpConnection.getContentType();
                // Responses with a missing or non-image content type are rejected, so only images
                // reach the data URL.
                if(contentType == null || !contentType.startsWith("image/"))
                    return null;
                InputStream is = imageHttpConnection.getInputStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // NO_WRAP keeps the encoding on one line with no line breaks, as a data URL needs.
                Base64OutputStream bos = new Base64OutputStream(os, Base64.NO_WRAP);

                byte[] buffer = new byte[512];
                int bytesRead;

                // read returns -1 only at end of stream; a 0-byte read just loops again.
                while ((bytesRead = is.read(buffer)) >= 0) {
                    bos.write(buffer, 0, bytesRead);
                }
                bos.flush();
                // Closing writes the final base64 block and padding, so it must come before os is
                // read.
                bos.close();
                // For example, a PNG gives "data:image/png;base64," followed by the encoded bytes.
                String base64Img = "data:" + contentType + ";base64," + new String(os.toByteArray());
                os.close();
                is.close();
                return base64Img;
            } else {
                // Network call unsuccessful
                return null;
            }
        }
    }
}
