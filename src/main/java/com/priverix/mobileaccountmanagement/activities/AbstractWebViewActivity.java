/*
 * Base for screens that show a single WebView. Subclasses read their intent extras before the
 * layout is inflated, then style the view and load content through a WebViewUtilities bound to it.
 * Web data is cleared each time the screen pauses.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.WebViewUtilities;

public abstract class AbstractWebViewActivity extends MobileAccountManagementActivity {
    protected String url;
    protected WebView webView;

    protected abstract void getExtras();
    protected abstract void styleWebViewAndLoadUrl(WebViewUtilities webViewUtilities);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so subclasses can read their extras, for example into url,
        // before styleWebViewAndLoadUrl uses them.
        getExtras();

        setContentView(R.layout.webview_layout);
        webView = (WebView) findViewById(R.id.full_tab_webview);
        WebViewUtilities webViewUtilities = new WebViewUtilities(webView, this);
        styleWebViewAndLoadUrl(webViewUtilities);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.progress_with_no_refresh, menu);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs after the superclass's onPause.
        WebViewUtilities.clearWebViewData(this, webView);
    }
}
