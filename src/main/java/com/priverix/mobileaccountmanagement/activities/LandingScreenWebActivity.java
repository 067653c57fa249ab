package com.priverix.mobileaccountmanagement.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.WebViewUtilities;

/**
 * Abstract activity for displaying web pages opened from the landing screen.
 */
public abstract class LandingScreenWebActivity extends AbstractWebViewActivity {

    /**
     * Intent extra keys. URL holds a string and TITLE holds a string resource id.
     */
    public static final String URL = "LANDING_SCREEN_WEB_ACTIVITY_URL";
    public static final String TITLE = "LANDING_SCREEN_WEB_ACTIVITY_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Apply custom styling on the Webview and load the Url.
     */
    @Override
    protected void styleWebViewAndLoadUrl(WebViewUtilities webUtilities) {
        webView = webUtilities.javaScriptGeoLocationCacheClearingWebView();
        webView.loadUrl(url);
    }

    /**
     * Overridden with no implementation, so no background check is done.
     */
    @Override
    protected void doBackgroundCheck() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first and closes the activity only when there is
        // nothing to go back to. The key is consumed either way.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Get the extras if they are available.
     */
    @Override
    protected void getExtras() {
        // When the extra is absent, url keeps whatever value it already had.
        if (getIntent().hasExtra(URL)) {
            url = getIntent().getStringExtra(URL);
        }

        if (getIntent().hasExtra(TITLE)) {
            // TITLE must be an int resource id. Without it the app name is used.
            setTitle(getIntent().getIntExtra(TITLE, R.string.app_name));
        }
    }
}
