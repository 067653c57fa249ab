package com.priverix.mobileaccountmanagement.activities;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.model.CardPaymentResult;
import com.priverix.mobileaccountmanagement.Utilities.WebViewUtilities;
import com.priverix.mobileaccountmanagement.data.ThreeDSecureRequestData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This screen is shown when a card payment requires 3D Secure authentication.
 * The MD, PaReq and TermUrl values of the {@link CardPaymentResult} are posted to the issuer URL
 * in the WebView.
 * <br/>
 * When {@link #processHTML(String)} is called from the page the WebView is cleared and the
 * transaction reference is returned to the calling activity with an OK result.
 * <br/>
 * If the user presses the back button the WebView navigates back when it can.
 */
public class ThreeDSecure extends AbstractWebViewActivity {

	/**
	 * Intent extra key holding the {@link ThreeDSecureRequestData} for this screen.
	 */
	public static final String REQUEST_DATA = "request_data";

	/**
	 * This is set only by getExtras when REQUEST_DATA is present. Everything below reads it
	 * without a null check.
	 */
	private CardPaymentResult cardPaymentResult;

	/**
	 *  {@inheritDoc}
	 */
   	@Override
	protected void styleWebViewAndLoadUrl(WebViewUtilities webViewUtilities) {
   		webView = webViewUtilities.threeDsecureStyledWebView();

		String url = cardPaymentResult.getIssuerUrl();
   		// An empty issuer URL posts nothing, so the WebView stays blank.
   		if (!url.isEmpty()) {
   			// The body starts empty, so an encoding failure still posts, with an empty body.
   			byte[] postData = new byte[0];
   			try {
   		       postData = getURLPostDataAsString().getBytes("UTF-8");
   		   } catch (UnsupportedEncodingException e) {
   				Crashlytics.logException(e);
   				e.printStackTrace();
   		   }
   	       webView.postUrl(url, postData);
		}
   	}

	/**
	 * Retrieve the 3D Secure request data passed in the intent under the REQUEST_DATA key.
	 */
   	@Override
  	protected void getExtras() {
   		if (this.getIntent().hasExtra(REQUEST_DATA)) {
			cardPaymentResult = (ThreeDSecureRequestData) this.getIntent().getParcelableExtra(REQUEST_DATA);
   		}
	}

   	/**
  	 * Called from the page's JavaScript; clears the WebView and returns an OK result to the caller.
  	 */
   	@JavascriptInterface
   	public void processHTML(final String html) {
   		// JavaScript interface calls do not arrive on the UI thread, and the WebView must be used
   		// from it.
   		runOnUiThread(new Runnable() {
			public void run() {
				webView.clearFocus();
				webView.loadUrl("about:blank");
				returnResultToCallingActivity(RESULT_OK);
			}
		});
	}

   	/**
   	 * Hides the progress indicator and returns the transaction reference to the calling activity.
   	 */
   	@Override
   	protected void returnResultToCallingActivity(int resultCode) {
   		showProgressIndicator(false);
   		Intent intent = new Intent();
		// The caller reads the transaction reference under the "TxnRef" key.
		intent.putExtra("TxnRef", cardPaymentResult.getTxnRef());
   		setResult(resultCode, intent);
   		finish();
   	}

   	/**
   	 * {@inheritDoc}
   	 */
   	@Override
   	public boolean onKeyDown(int keyCode, KeyEvent event) {
   		boolean handled = true;
   		// Back is taken by the WebView only while it has history; otherwise the activity handles
   		// the key as usual.
   		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack())) {
			webView.goBack();
   		} else {
   			handled = super.onKeyDown(keyCode, event);
   	    }
   		return handled;
   	}

  	/**
  	 * Build the form data that is posted to the issuer URL with the 3D Secure information.
  	 * @return the URL encoded 3D Secure form data
  	 */
	public String getURLPostDataAsString() {
		// Each value is URL-encoded so that '&' or '=' inside it cannot split the form. For
		// example, "a&b" becomes "a%26b". If encoding throws part way, whatever was built so far
		// is returned.
		String postData = "";
		try {
			postData = "MD=" + URLEncoder.encode(cardPaymentResult.getPspTxnId(), "UTF-8");
			postData = postData + "&PaReq=" + URLEncoder.encode(cardPaymentResult.getSecureCodeMsg(), "UTF-8");
			postData = postData + "&TermUrl=" + URLEncoder.encode(cardPaymentResult.getCallBackUrl(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Crashlytics.logException(e);
		}
		return postData;
	}
}
