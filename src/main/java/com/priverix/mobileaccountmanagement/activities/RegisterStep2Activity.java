/*
 * Collects an email entered twice, a card number and a date of birth, and passes them to
 * RegisterStep3Activity inside a Credentials extra. The continue handler reads the field texts,
 * formats the date and runs allStep2FieldsComplete. That check shows an error through the base
 * class for the first failing condition. Only when every check passes are the values copied into
 * credentials and the next screen started with the content locked; onResume unlocks it.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.priverix.macman.sdk.model.Credentials;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.FieldValidator;
import com.priverix.mobileaccountmanagement.Utilities.RegistrationCredentialsFormatter;
import com.priverix.mobileaccountmanagement.customcontrols.CardNumberField;
import com.priverix.mobileaccountmanagement.customcontrols.EditFieldWithPrompt;

/**
 * The second register activity which enables users to input
 * their card information (email address, date of birth, and card number).
 *
 */
public class RegisterStep2Activity extends RegisterCardHelpAndErrorDisplayingActivity
{
    /**
     * Extra key under which the filled Credentials are handed to the next step.
     */
    public static final String REGISTRATION_CREDENTIALS = "registration_credentials";
    /**
     * Created once in onCreate and refilled on each successful continue, so the same object is
     * reused.
     */
    private Credentials credentials;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_step_2_activity);
        credentials = new Credentials();

        findViewById(R.id.register_step_2_continue_button).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                String email = findViewById(R.id.register_step_2_email).toString();
                String email_confirm = findViewById(R.id.register_step_2_email_confirm).toString();
                String card_number = findViewById(R.id.register_step_2_card_number).toString();
                String dob = findViewById(R.id.register_step_2_dob).toString();

                // The formatted date, not the raw text, is both validated and stored.
                String formatted_dob = RegistrationCredentialsFormatter.formatDob(dob);

                CardNumberField cardNumberField = (CardNumberField)findViewById(R.id.register_step_2_card_number);

                if (allStep2FieldsComplete(email, email_confirm, formatted_dob, cardNumberField))
                {
                    credentials.setEmail(email);
                    // Stores the card number text read from the field, while validation uses the
                    // CardNumberField itself.
                    credentials.setCardPan(card_number);
                    credentials.setDob(formatted_dob);

                    //Inject Credentials here - create a new intent and attach registration credentials
                    //to it.
                    Intent intent = new Intent(RegisterStep2Activity.this, RegisterStep3Activity.class);
                    intent.putExtra(REGISTRATION_CREDENTIALS, credentials);
                    protectScreenAndShowProgressIndicator(content_layout, true);
                    startActivity(intent);
                }
            }
        });
        setUpHelpLink();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        protectScreenAndShowProgressIndicator(content_layout, false);
    }

    /**
     * Checks run in order: both email fields non-empty, then the email valid and matching, then
     * the card valid, then the date of birth. The first failure shows its message and ends with
     * false. An invalid date shows the generic please-fill-all-fields text.
     */
    private boolean allStep2FieldsComplete(String email, String email_confirm, String dob, CardNumberField card_number)
    {
        if (email.length() > 0 && email_confirm.length() > 0)
        {
            if(validateEmailField(email, email_confirm))
            {
                if (validateCardNumber(card_number))
                {
                    if(validateDateOfBirth(dob))
                    {
                        return true;
                    }
                    displayErrorMessage(getString(R.string.please_fill_all_fields));
                }
            }

        }
        else
        {
            displayErrorMessage(getString(R.string.please_fill_all_fields));
        }
        return false;
    }

    private boolean validateEmailField(String email, String email_confirm)
    {
        boolean isEmailValid = FieldValidator.validEmailAddress(email);
        if(isEmailValid)
        {
            // Matching is checked only after the format passes. On a mismatch the confirmation
            // field is cleared so the user retypes it.
            isEmailValid = FieldValidator.emailsMatch(email, email_confirm);
            if(!isEmailValid)
            {
                displayErrorMessage(getString(R.string.emails_donot_match));
                EditFieldWithPrompt email_confirm_field = (EditFieldWithPrompt)findViewById(R.id.register_step_2_email_confirm);

                email_confirm_field.setText("");
            }
        }
        else
        {
            displayErrorMessage(getString(R.string.invalid_email));
        }

        return isEmailValid;
    }

    private boolean validateCardNumber(CardNumberField card_number)
    {
        // Shows the card error when invalid and returns the same validity result.
        if (!card_number.isCardValid())
        {
            displayErrorMessage(getString(R.string.invalid_card_number));
        }

        return card_number.isCardValid();
    }

    private boolean validateDateOfBirth(String dob)
    {
        return FieldValidator.validateDateOfBirth(dob);
    }

	/**
	 * Empty override, so this screen runs no background check.
	 */
	@Override
	protected void doBackgroundCheck() {
	}
}
