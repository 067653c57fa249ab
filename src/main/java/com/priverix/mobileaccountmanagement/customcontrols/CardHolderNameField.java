/*
 * Validates a cardholder's full name. After the parent check passes, the text from toString is
 * split at its first space into a first name and a surname, and both must be non-empty after
 * trimming. A failed check shakes the view through the hosting activity. firstName and surname
 * return the parts from the most recent parse, or null before any parse.
 */
package com.priverix.mobileaccountmanagement.customcontrols;

import android.content.Context;
import android.util.AttributeSet;

import com.priverix.mobileaccountmanagement.activities.MobileAccountManagementActivity;

public class CardHolderNameField extends EditFieldWithPrompt {

	private static final String SPACE = " ";
	private String surname;
	private String firstName;

	public CardHolderNameField(Context context) {
		super(context);
	}

	public CardHolderNameField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardHolderNameField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isValid() {
		boolean valid = super.isValid();
		if(valid) {
			valid = parseCardHolderName();
		}
		if(!valid) {
			((MobileAccountManagementActivity)activity).shakeView(this);
		}
		return valid;
	}
	
	private boolean parseCardHolderName() {
		boolean result = false;
		//Returns the index within this string of the first occurrence of the 
		//specified substring. In this case it return if the fields contain a space character.
		int spaceIndex = this.toString().indexOf(SPACE);
		// An index above 0 needs a space that is not the first character. For example, "Ann  Lee"
		// splits at 3 into "Ann" and " Lee", which trims to "Lee", so the name is valid. " Ann"
		// and "Ann" both fail.
		if(spaceIndex > 0) {
			this.firstName = this.toString().substring(0, spaceIndex).trim();
			this.surname = this.toString().substring(spaceIndex + 1).trim();
			if(!firstName.isEmpty() && !surname.isEmpty()) {
				result = true;
			}
		}
		
		return result;
	}
	
	public String firstName() {
		return this.firstName;
	}
	
	public String surname() {
		return this.surname;
	}
}
