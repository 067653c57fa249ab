/*
 * Runs the third registration step, which collects a username, a password and its confirmation, a
 * memorable date, and a security question picked from a spinner along with its answer. On
 * continue, the inputs are checked in a fixed order. The first check that fails shows its own
 * error and stops the rest. When every check passes, the Credentials parcel received under
 * "registration_credentials" gets these values and is forwarded to RegisterStep4Activity under the
 * same key. The progress overlay raised before leaving is lowered again in onResume, so the screen
 * is usable when the user comes back to it.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.priverix.macman.sdk.model.Credentials;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.FieldValidator;
import com.priverix.mobileaccountmanagement.Utilities.RegistrationCredentialsFormatter;

public class RegisterStep3Activity extends RegisterCardHelpAndErrorDisplayingActivity {

	private View userNameView;
	private View passwordView;
	private View passwordConfirmView;
	private View memorableDateView;

	/**
	 * This step runs no background check, so the override is left empty.
	 */
	@Override
	protected void doBackgroundCheck() {
		// Do nothing
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_step_3_activity);

		userNameView = findViewById(R.id.register_step_3_username);
		passwordView = findViewById(R.id.register_step_3_password);
		passwordConfirmView = findViewById(R.id.register_step_3_password_confirm);
		memorableDateView = findViewById(R.id.register_step_3_memorable_date);
		final Spinner spinner = (Spinner) findViewById(R.id.register_step_3_security_question);
		// The question list comes from the security_question array resource, shown with the app's
		// own dropdown item layout.
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(),
				R.array.security_question, R.layout.spinner_dropdown_item_layout);
		spinner.setAdapter(adapter);
		setupNextFocusFields();

		findViewById(R.id.register_step_3_continue_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						final String username = userNameView.toString();
						final String password = passwordView.toString();
						final String confirmPassword = passwordConfirmView.toString();
						// The date goes through RegistrationCredentialsFormatter before
						// validation, so the formatted value is the one that is checked and
						// stored.
						final String memorableDate = RegistrationCredentialsFormatter.formatMemorableDate(memorableDateView.toString());
						final String securityQuestion = ((Spinner) findViewById(R.id.register_step_3_security_question)).getSelectedItem().toString();
						final String securityAnswer = (findViewById(R.id.register_step_3_security_question_answer)).toString();

						if (allStep3FieldsComplete(username, password, confirmPassword,	memorableDate, securityQuestion, securityAnswer)) {
							// The values from this step are added to the credentials built by
							// earlier steps, and the same object is then passed on to step 4.
							final Credentials regCredentials = getIntent().getExtras().getParcelable("registration_credentials");
							regCredentials.setWebUsername(username);
							regCredentials.setWebPassword(password);
							regCredentials.setMemorableDate(memorableDate);
							regCredentials.setSecurityQuestion(securityQuestion);
							regCredentials.setSecurityAnswer(securityAnswer);


							final Intent step4Intent = new Intent(RegisterStep3Activity.this,
									RegisterStep4Activity.class);
							step4Intent.putExtra("registration_credentials", regCredentials);

							// The screen is locked before the next activity starts so that a
							// second tap cannot start it twice; onResume unlocks it.
							protectScreenAndShowProgressIndicator(content_layout, true);

							startActivity(step4Intent);
						}
					}
				});
		setUpHelpLink();
	}

	private boolean allStep3FieldsComplete(
			final String username,
			final String password,
			final String confirmPassword,
			final String memorableDate,
			final String securityQuestion,
			final String securityAnswer) {
		// The && chain short-circuits, so only one message is shown. For example, an invalid
		// username reports invalid_username even if the passwords also differ, and the later
		// checks never run.
		return validateUsername(username)
				&& validatePassword(password, confirmPassword)
				&& validateMemorableDate(memorableDate)
				&& validateSecurityQuestion(securityQuestion, securityAnswer);
	}

	public boolean validateSecurityQuestion(final String securityQuestion, final String securityAnswer) {
		if (FieldValidator.validateSecurityQuestion(securityQuestion, securityAnswer)) {
			return true;
		} else {
			displayErrorMessage(getString(R.string.please_fill_all_fields));
			return false;
		}
	}

	public boolean validateMemorableDate(final String memorableDate) {
		if (FieldValidator.validateMemorableDate(memorableDate)) {
			return true;
		} else {
			displayErrorMessage(getString(R.string.please_fill_all_fields));
			return false;
		}
	}

	/**
	 * Length is checked before matching, so a too-short password reports passwords_minimum_length
	 * even when the confirmation differs; both failure paths fall through to return false.
	 */
	public boolean validatePassword(final String password, final String confirmPassword) {
		if (!FieldValidator.validatePasswordLength(password)) {
			displayErrorMessage(getString(R.string.passwords_minimum_length));
		} else if ((FieldValidator.validatePasswordsMatch(password, confirmPassword))) {
			return true;
		} else {
			displayErrorMessage(getString(R.string.passwords_do_not_match));
		}
		return false;
	}

	public boolean validateUsername(final String username) {
		if (FieldValidator.validateUsername(username)) {
			return true;
		} else {
			displayErrorMessage(getString(R.string.invalid_username));
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This undoes the lock set in the continue handler, for example after returning from step
		// 4 with back.
		protectScreenAndShowProgressIndicator(content_layout, false);
	}

	/**
	 * The focus moves username, then password, then confirmation, then memorable date for down,
	 * forward, right and left, and up leads back one field; the memorable date view gets no links
	 * here. Focus starts on the username.
	 */
	private void setupNextFocusFields() {
		userNameView.setNextFocusDownId(passwordView.getId());
		userNameView.setNextFocusForwardId(passwordView.getId());
		userNameView.setNextFocusRightId(passwordView.getId());
		userNameView.setNextFocusLeftId(passwordView.getId());
		passwordView.setNextFocusDownId(passwordConfirmView.getId());
		passwordView.setNextFocusForwardId(passwordConfirmView.getId());
		passwordView.setNextFocusRightId(passwordConfirmView.getId());
		passwordView.setNextFocusLeftId(passwordConfirmView.getId());
		passwordView.setNextFocusUpId(userNameView.getId());
		passwordConfirmView.setNextFocusDownId(memorableDateView.getId());
		passwordConfirmView.setNextFocusForwardId(memorableDateView.getId());
		passwordConfirmView.setNextFocusRightId(memorableDateView.getId());
		passwordConfirmView.setNextFocusLeftId(memorableDateView.getId());
		passwordConfirmView.setNextFocusUpId(passwordView.getId());
		userNameView.requestFocus();
	}
}
