/*
 * Configures one WebView, tied to its hosting activity, in one of three styles. The simple style
 * uses a CustomWebViewClient. The JavaScript style asks the user before granting geolocation. The
 * third style hands a result element from the page back to the activity. The constructor applies
 * settings shared by all three, and each styling method then installs its own clients on the same
 * WebView, so calling a second method replaces the first one's clients. A static helper wipes
 * cookies, cache, history and stored form and login data.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.activities.MobileAccountManagementActivity;

public final class WebViewUtilities {
    private final WebView webview;
    private final MobileAccountManagementActivity callingActivity;

    public WebViewUtilities(WebView webview, MobileAccountManagementActivity callingActivity) {
        this.webview = webview;
        this.callingActivity = callingActivity;
        // These settings are shared by every style; the styling methods only add to them.
        this.webview.getSettings().setUseWideViewPort(false);
        this.webview.getSettings().setBuiltInZoomControls(true);
        this.webview.getSettings().setSupportMultipleWindows(true);
    }

    public WebView simpleStyledWebView() {
        webview.setWebViewClient(new CustomWebViewClient(callingActivity, webview));
        return webview;
    }

    public WebView javaScriptGeoLocationCacheClearingWebView() {
        webview.setWebViewClient(new WebViewClient() {
            // Every link loads inside this same WebView, and returning true tells WebView that the
            // load has been handled.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,final GeolocationPermissions.Callback callback) {
                boolean gps_enabled = false;
                boolean network_enabled = false;
                // Checks whether any location provider is on; a provider check that throws is
                // logged and counted as disabled.
                LocationManager lm = (LocationManager) callingActivity.getSystemService(Context.LOCATION_SERVICE);
                try {
                    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
                try {
                    network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }


                if (gps_enabled || network_enabled) // at least one provider enabled: ask the user
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(callingActivity);
                    builder.setTitle(callingActivity.getString(R.string.find_a_shop));
                    builder.setMessage(String.format(callingActivity.getString(R.string.location_permission_prompt_title), callingActivity.getString(R.string.app_name)))
                            .setPositiveButton(R.string.location_permission_accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The third argument, retain, is false, so the choice covers
                                    // this request only and the prompt appears again on the next
                                    // request.
                                    callback.invoke(origin, true, false);

                                }
                            })
                            .setNegativeButton(R.string.location_permission_decline, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    callback.invoke(origin, false, false);
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    // With no provider enabled, permission is denied without showing a dialog.
                    callback.invoke(origin, false, false);
                }
            }
        });

        webview.getSettings().setJavaScriptEnabled(true);
        return webview;
    }

    public WebView threeDsecureStyledWebView() {
        webview.getSettings().setJavaScriptEnabled(true);
        // Exposes the activity's JavascriptInterface-annotated methods to page script as
        // window.HTMLOUT; onPageFinished below relies on its processHTML method.
        webview.addJavascriptInterface(callingActivity, "HTMLOUT");
        webview.requestFocus(View.FOCUS_DOWN);
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                // Returning false lets the WebView still handle the touch; the listener only makes
                // sure the view has focus on press and release.
                return false;
            }
        });

        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView view) {
                // Shown when page script closes the window.
                Toast toast = Toast.makeText(webview.getContext(), "card application complete", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
                super.onCloseWindow(view);
            }

        };

        CustomWebViewClient client = new CustomWebViewClient(callingActivity, webview) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After every page load this injects script that passes the outerHTML of the
                // element with id flowEndPoint to HTMLOUT.processHTML. On a page without that
                // element, getElementById returns null, the script throws inside the page, and
                // processHTML is not called.
                webview.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementById('flowEndPoint').outerHTML);");
                // failedToLoad is inherited from CustomWebViewClient: a failed load hides the
                // view, and any other load shows it again.
                if (failedToLoad) {
                    webview.setVisibility(View.GONE);
                } else {
                    webview.setVisibility(View.VISIBLE);
                }
            }
        };


        webview.setWebChromeClient(webChromeClient);
        webview.setWebViewClient(client);
        return webview;
    }

    /**
     * Clears web view related data
     * @param callingActivity The current activity
     * @param webView The web view to clear
     */
    public static void clearWebViewData(MobileAccountManagementActivity callingActivity, WebView webView) {

        // Cookies are app-wide rather than per view, and sync writes the removal through to
        // storage.
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        // Passing true also deletes disk-cached files, not only the in-memory cache.
        webView.clearCache(true);
        webView.clearHistory();
        // Form data, HTTP auth and saved passwords are kept in one database for the whole
        // application, so this clears them for every WebView in the app.
        WebViewDatabase.getInstance(callingActivity).clearFormData();
        WebViewDatabase.getInstance(callingActivity).clearHttpAuthUsernamePassword();
        WebViewDatabase.getInstance(callingActivity).clearUsernamePassword();

    }
}
