/*
 * Builds a labelled text input from a layout resource and XML attributes, and lets a form validate
 * it through the ValidatableField methods. Each constructor runs setup, which inflates the layout
 * through the overridable inflateLayout and finds the prompt and input views. When attributes are
 * given, setup then runs init to apply the prompt text, input type, length limits, IME action and
 * hint. Focus, enabling and next-focus calls on the container are passed to the inner EditText, so
 * the whole layout acts as one field. Subclasses override inflateLayout, setup, init or isValid,
 * and validation reads the minimumLength that init sets.
 */
package com.priverix.mobileaccountmanagement.customcontrols;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.SoftKeyPadUtilities;
import com.priverix.mobileaccountmanagement.activities.MobileAccountManagementActivity;
import com.priverix.mobileaccountmanagement.interfaces.ValidatableField;
import com.priverix.mobileaccountmanagement.listeners.PromptClickListener;

public class EditFieldWithPrompt extends LinearLayout implements ValidatableField {

	protected TextView prompt;
	protected EditText inputField;
	protected String validationErrorMessage;
	protected int minimumLength;
	/**
	 * Static, so all instances share it and each init overwrites it. The LengthFilter in init is
	 * built from it straight away, so each field's filter gets the value read for that field; -1
	 * means no limit.
	 */
	protected static int maximum_length;
	private TextView errorView;
	/**
	 * The constructor context; isValid casts it to MobileAccountManagementActivity when a
	 * too-short entry has to be shaken.
	 */
	Context activity;

	/**
	 * Set only when the promptClickable attribute is true and stays null otherwise, which
	 * setFragmentManager relies on.
	 */
	private PromptClickListener promptClickListener;

	public EditFieldWithPrompt(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs);
	}

	public EditFieldWithPrompt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context, attrs);
	}

	public EditFieldWithPrompt(Context context) {
		super(context);
		setup(context, null);
	}

	/**
	 * Subclasses override this to inflate another layout, which must still contain views with the
	 * ids prompt and inputField because setup looks them up right after.
	 */
	protected void inflateLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.edit_field_with_prompt, this);
	}

	/**
	 * Called from every constructor, so an override runs before any subclass field assignments in
	 * that subclass's constructor body.
	 */
	protected void setup(Context context, AttributeSet attrs) {
		this.activity = context;
		inflateLayout(context);

		prompt = (TextView) findViewById(R.id.prompt);
		inputField = (EditText) findViewById(R.id.inputField);

		if (attrs != null) {
			init(attrs);
		}

		setFocusable(true);
		setFocusableInTouchMode(true);
		// Copies the container's own next-focus-down id onto the inner EditText, so keyboard
		// navigation out of the text goes to the same view.
		inputField.setNextFocusDownId(getNextFocusDownId());
	}
	
	/**
	 * Input-type attributes are applied in a fixed order and each setInputType replaces the
	 * previous type, so the later one wins. For example, with both numeric and money set the field
	 * ends with the money type, and multiline, applied last, overrides all the others.
	 */
	protected void init(AttributeSet attrs) {
		TypedArray styledAttributes = getContext().obtainStyledAttributes(
				attrs, R.styleable.CustomAttributes);
		prompt.setText(styledAttributes.getString(R.styleable.CustomAttributes_prompt));

		// An absent prompt attribute gives empty text, so the label is removed from the layout
		// instead of leaving a blank gap.
		if (prompt.getText().length() == 0) {
			prompt.setVisibility(View.GONE);
		}

		String inputType = styledAttributes
				.getString(R.styleable.CustomAttributes_inputType);

		if (inputType != null && inputType.equalsIgnoreCase("numberPassword")) {
			inputField.setGravity(Gravity.CENTER_HORIZONTAL);
			// Combines the number-password variation with the digit listener's input type, so only
			// digits are entered and they are shown masked.
			inputField.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD
					| DigitsKeyListener.getInstance().getInputType());
		}

		if (inputType != null && inputType.equalsIgnoreCase("numeric")) {
			inputField.setGravity(Gravity.CENTER_HORIZONTAL);
			inputField.setInputType(DigitsKeyListener.getInstance()
					.getInputType());
		}

		boolean cardNumber = styledAttributes.getBoolean(
				R.styleable.CustomAttributes_cardNumber, false);
		if (cardNumber) {
			inputField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
					| InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		}

		boolean money = styledAttributes.getBoolean(
				R.styleable.CustomAttributes_money, false);
		if (money) {
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);

		}

		boolean promptClickable = styledAttributes.getBoolean(
				R.styleable.CustomAttributes_promptClickable, false);
		if (promptClickable) {
			prompt.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.question), null);
			prompt.setClickable(true);
			// Receives the prompt text and the message attribute; setFragmentManager passes a
			// fragment manager to this listener, so it may only be called on fields with
			// promptClickable set.
			promptClickListener = new PromptClickListener(prompt.getText(),
					styledAttributes.getString(R.styleable.CustomAttributes_message));
			prompt.setOnClickListener(promptClickListener);

		}

		// Gives -1 when the attribute is absent, which isValid treats as no minimum.
		minimumLength = styledAttributes.getInteger(
				R.styleable.CustomAttributes_minLength, -1);

		maximum_length = styledAttributes.getInteger(
				R.styleable.CustomAttributes_maxLength, -1);

		int imeOption = styledAttributes
				.getInteger(R.styleable.CustomAttributes_imeOption, -1);
		setImeOption(imeOption);

		// setFilters replaces any existing filters with this single LengthFilter; for example,
		// maxLength 4 rejects a fifth character.
		if (maximum_length > -1) {
			InputFilter[] fArray = new InputFilter[1];
			fArray[0] = new InputFilter.LengthFilter(maximum_length);
			inputField.setFilters(fArray);
		}

		inputField.setHint(styledAttributes
				.getString(R.styleable.CustomAttributes_hint));

		boolean multilineText = styledAttributes.getBoolean(
				R.styleable.CustomAttributes_multiline, false);
		if (multilineText) {
			inputField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
					| InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
					| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		}

		// Recycled only after every attribute has been read, since the TypedArray must not be used
		// afterwards.
		styledAttributes.recycle();
	}

	/**
	 * -1 means no IME option was given and leaves the field untouched. Any other value becomes the
	 * IME action and is paired with the label "Continue". Only IME_ACTION_DONE also gets a
	 * listener that hides the soft keypad and consumes the action; that listener returns false for
	 * other ids so default handling continues.
	 */
	private void setImeOption(int imeOption) {
		if (imeOption != -1) {
			inputField.setImeOptions(imeOption);
			inputField.setImeActionLabel("Continue", imeOption);
			if (imeOption == EditorInfo.IME_ACTION_DONE) {
				inputField
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								if (actionId == EditorInfo.IME_ACTION_DONE) {
									SoftKeyPadUtilities.hideKeypad(
											getContext(), v);
									return true;
								}
								return false;
							}
						});
			}
		}
	}

	public void setHint(int resId) {
		inputField.setHint(resId);
	}

	/**
	 * Only the length is checked, and only when minimumLength is not -1. For example, with
	 * minLength 3 the entry "ab" fails and the hosting activity, which must be a
	 * MobileAccountManagementActivity, shakes the field. No error message is set here.
	 */
	public boolean isValid() {
		boolean valid = true;
		if (minimumLength != -1) {
			if (inputField.getText().toString().length() < minimumLength) {
				valid = false;
				((MobileAccountManagementActivity) activity).shakeView(this);
			}
		}

		return valid;
	}

	public void setText(CharSequence text) {
		inputField.setText(text);
	}

	/**
	 * Returns the entered text, so isEmpty and the subclasses read the value through toString.
	 */
	public String toString() {
		return inputField.getText().toString();
	}

	/**
	 * Focus landing on the container is passed to the inner EditText, so typing goes straight into
	 * the text.
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (gainFocus) {
			inputField.requestFocus();
		}
	}
	
	@Override
	public boolean validate() {
		return isValid();
	}

	/**
	 * When an error view was supplied, shows the stored message in it and makes it visible.
	 * Returns the message, which stays null until setValidationErrorMessage is called.
	 */
	@Override
	public String validationErrorMessage() {
		if (errorView != null) {
			errorView.setText(validationErrorMessage);
			errorView.setVisibility(View.VISIBLE);
		}
		return validationErrorMessage;
	}

	@Override
	public void setValidationErrorMessage(String message) {
		this.validationErrorMessage = message;
	}

	public boolean isEmpty() {
		return (this.toString().length() == 0);
	}

	/**
	 * Enables or disables only the inner EditText; the container's own enabled state is left
	 * unchanged.
	 */
	public void setEnabled(boolean enabled) {
		inputField.setEnabled(enabled);
	}

	public void setFragmentManager(FragmentManager fragmentManager) {
		promptClickListener.setFragmentManager(fragmentManager);
	}

	@Override
	public void setNextFocusDownId(int id) {
		inputField.setNextFocusDownId(id);

	}

	@Override
	public void setNextFocusForwardId(int id) {
		inputField.setNextFocusForwardId(id);
	}

	@Override
	public void setNextFocusRightId(int id) {
		inputField.setNextFocusRightId(id);
	}

	@Override
	public void setNextFocusLeftId(int id) {
		inputField.setNextFocusLeftId(id);
	}

	@Override
	public void setNextFocusUpId(int id) {
		inputField.setNextFocusUpId(id);
	}

	@Override
	public void requestFocusToFailedField() {
		inputField.requestFocus();
	}

	@Override
	public void setErrorView(TextView errorView) {
		this.errorView = errorView;
	}

	/**
	 * setImeOption may install its own DONE listener. A non-null actionListener then replaces it,
	 * while a null one keeps whatever listener was already there.
	 */
	public void setOnEditorActionListener(int imeType,
			TextView.OnEditorActionListener actionListener) {
		setImeOption(imeType);
		if (actionListener != null) {
			inputField.setOnEditorActionListener(actionListener);
		}
	}

	public void setPrompt(int resId) {
		prompt.setText(resId);
	}

	/**
	 * Sets the focus-change listener on the inner EditText rather than on the container, so it
	 * reports focus changes of the text itself.
	 */
	public void OnFocusChangeListener(OnFocusChangeListener focusChangedListener) {
		inputField.setOnFocusChangeListener(focusChangedListener);
	}

	public int length() {
		return inputField.length();
	}

	/**
	 * Replaces all filters with the single given filter, including any LengthFilter added from
	 * maxLength.
	 */
	public void setInputFilter(InputFilter inputFilter) {
		inputField.setFilters(new InputFilter[] { inputFilter });
	}

	public InputFilter[] getInputFilter() {
		return inputField.getFilters();
	}
}
