/*
 * Base for menu web pages: getExtras reads the page URL and an optional title from the launching
 * intent, and styleWebViewAndLoadUrl loads that URL into a simply styled web view.
 */
package com.priverix.mobileaccountmanagement.activities;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.WebViewUtilities;

public abstract class MenuWebViewActivity extends AbstractWebViewActivity
{
    public static final String URL = "URL";
    public static final String TITLE = "TITLE";

    protected void styleWebViewAndLoadUrl(WebViewUtilities utilities)
    {
        webView = utilities.simpleStyledWebView();
        webView.loadUrl(url);
    }

    protected void getExtras()
    {
        if (getIntent().hasExtra(URL))
        {
            url = getIntent().getStringExtra(URL);
        }

        if (getIntent().hasExtra(TITLE))
        {
            // TITLE carries a string resource id, not text.
            setTitle(getIntent().getIntExtra(TITLE, R.string.app_name));
        }
    }
}
