/*
 * Web view client that shows an error dialog when a page fails to load, and decides whether to
 * show the web view once loading ends. The failure flag is set in onReceivedError and read in
 * onPageFinished, so the view is shown only when no error was reported.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.activities.MobileAccountManagementActivity;

class CustomWebViewClient extends WebViewClient {
    final WebView webview;
    private final MobileAccountManagementActivity callingActivity;
    /**
     * Set by onReceivedError and read by onPageFinished.
     */
    boolean failedToLoad = false;

    public CustomWebViewClient(MobileAccountManagementActivity callingActivity, WebView webView) {
        this.callingActivity = callingActivity;
        this.webview = webView;
    }

    @Override
    public void onPageStarted(WebView view,String url, Bitmap favicon) {
        // The base onPageStarted only runs while the web view is visible.
        if (webview.getVisibility() == View.VISIBLE) {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The dialog is posted to the UI thread through showErrorDialog, so it may appear after
        // the flag below is set.
        showErrorDialog(callingActivity);
        failedToLoad = true;
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Visibility is settled only when the page finishes, so a failed page ends up GONE instead
        // of showing the browser's error page.
        if(failedToLoad){
            webview.setVisibility(View.GONE);
        } else {
            webview.setVisibility(View.VISIBLE);
        }
    }

    private static void showErrorDialog(final MobileAccountManagementActivity callingActivity){
        callingActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity's current title becomes the dialog title and the message comes from
                // a string resource.
                callingActivity.showMessageDialogAndFinishActivity(callingActivity.getApplicationContext().getString(R.string.failed_to_load_web_page), callingActivity.getTitle().toString());
            }
        });
    }
}
