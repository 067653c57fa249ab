/*
 * Shared base for registration screens. It shows and hides the register_error_text view through
 * the ErrorMessageDisplayer methods and wires the register help link to open HelpActivity.
 * Subclasses must set a layout containing these view ids before these methods run.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.interfaces.ErrorMessageDisplayer;

/**
 * An abstract class bearing common methods for error and help messages in
 * registration screens.
 *
 */
abstract public class RegisterCardHelpAndErrorDisplayingActivity extends
		MobileAccountManagementActivity implements ErrorMessageDisplayer {

	@Override
	public void displayErrorMessage(String message) {
		TextView error_text = (TextView) findViewById(R.id.register_error_text);
		error_text.setText(message);
		error_text.setVisibility(View.VISIBLE);
		// Requests a redraw so the new text appears at once.
		error_text.invalidate();
	}

	@Override
	public void hideErrorMessage() {
		TextView error_text = (TextView) findViewById(R.id.register_error_text);
		error_text.setVisibility(View.GONE);
	}

	/**
	 * Renders the signInHelp string as HTML. On tap it opens HelpActivity, passing the help URL
	 * from the application properties under "URL" and a title string resource id under "TITLE".
	 */
	protected void setUpHelpLink() {
		TextView helpLink = (TextView) findViewById(R.id.register_button_help);
		helpLink.setText(Html.fromHtml(getString(R.string.signInHelp)));
		helpLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
				intent.putExtra("URL", getApplicationProperties().help);
				intent.putExtra("TITLE", R.string.register_help);
				startActivity(intent);
			}

		});
	}

}
