/*
 * Extends the labelled text field so validation also rejects a nickname whose upper-cased form is
 * in the list supplied through existingNicknames, and sets the nickname-used message in that case.
 */
package com.priverix.mobileaccountmanagement.customcontrols;

import android.content.Context;
import android.util.AttributeSet;

import com.priverix.mobileaccountmanagement.R;

import java.util.ArrayList;

public class NicknameEditField extends EditFieldWithPrompt {

	private ArrayList<String> existingStoredCards;
	private Context context;

	public NicknameEditField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public NicknameEditField(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public NicknameEditField(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * The uniqueness check runs only after the base minimum-length check passes. existingNicknames
	 * must have been called first, because the list is read here.
	 */
	@Override
	public boolean isValid() {
		boolean valid = super.isValid();
		if (valid) {
			String nickname = this.toString();
			valid = uniqueCardNickName(nickname);
			if (!valid) {
				validationErrorMessage = context.getResources().getString(R.string.nickname_used);
			}
		}
		return valid;
	}
	
	/**
	 * Upper-cases the entry before the lookup, so it only matches names stored in upper case.
	 */
	public boolean uniqueCardNickName(String nickname) {
		return !existingStoredCards.contains(nickname.toUpperCase());
	}

	public void existingNicknames(ArrayList<String> existingStoredCards) {
		this.existingStoredCards = existingStoredCards;		
	}

}
