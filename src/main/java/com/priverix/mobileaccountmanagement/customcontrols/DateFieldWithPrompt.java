/*
 * Compound date input built from eight inputs in one inflated layout. A template from MAMClient
 * chooses three of them: the position of each "?" in the template is the index of an input to
 * enable. The three inputs are chained through focus ids and SingleDigitFieldListener. Afterwards
 * each "?" becomes "%s", so toString can put the inputs' text into the template. validate needs
 * all three inputs filled, while isValid accepts any one.
 */
package com.priverix.mobileaccountmanagement.customcontrols;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priverix.macman.sdk.MAMClient;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.activities.MobileAccountManagementActivity;
import com.priverix.mobileaccountmanagement.interfaces.ValidatableField;
import com.priverix.mobileaccountmanagement.listeners.PromptClickListener;
import com.priverix.mobileaccountmanagement.listeners.SingleDigitFieldListener;

public class DateFieldWithPrompt extends LinearLayout implements ValidatableField {

	private String dateTemplate;
	private Context context;
	private AttributeSet attrs;

	private SingleDigitFieldListener listener;
	private String errorMessage;
	private TextView prompt;
	/**
	 * Indexed by character position in the template. fieldIndices holds, in order, the positions
	 * of the three inputs in use.
	 */
	private EditText[] field;
	private int[] fieldIndices;
	private PromptClickListener promptClickListener;
	private TextView errorView;

	public DateFieldWithPrompt(Context context) {
		super(context);
		dateTemplate = MAMClient.instance().getMemorableDateTemplate();
		fieldIndices = new int[3];
		//There are 8 because of EditText views configured in the date_field_with_prompt.xml layout template  
		field = new EditText[8];
		setup(context, null);
	}

	public DateFieldWithPrompt(Context context, AttributeSet attrs) {
		super(context, attrs);
		dateTemplate = MAMClient.instance().getMemorableDateTemplate();
		fieldIndices = new int[3];
		field = new EditText[8];
		setup(context, attrs);
	}

	public DateFieldWithPrompt(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		dateTemplate = MAMClient.instance().getMemorableDateTemplate();
		fieldIndices = new int[3];
		field = new EditText[8];
		setup(context, attrs);
	}

	private void setup(Context context, AttributeSet attrs) {
		this.attrs = attrs;
		this.context = context;

		// Clearing first lets refreshTemplate call setup again without adding a second copy of the
		// layout.
		removeAllViews();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.date_field_with_prompt, this);
		prompt = (TextView) findViewById(R.id.prompt);		

		field[0] = (EditText) findViewById(R.id.dateinputField1);
		field[1] = (EditText) findViewById(R.id.inputField2);
		field[2] = (EditText) findViewById(R.id.inputField3);
		field[3] = (EditText) findViewById(R.id.inputField4);		
		field[4] = (EditText) findViewById(R.id.inputField5);
		field[5] = (EditText) findViewById(R.id.inputField6);		
		field[6] = (EditText) findViewById(R.id.inputField7);		
		field[7] = (EditText) findViewById(R.id.inputField8);		

		enableRequiredFields(true);
		if (attrs != null) {
			init(attrs);
		}
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	protected void init(AttributeSet attrs) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomAttributes);
		// When promptClickable is true, the prompt gets a question icon and click
		// listener. Otherwise promptClickListener stays null, and setFragmentManager will throw.
		if (typedArray.getBoolean(R.styleable.CustomAttributes_promptClickable, false)) {
			prompt.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.question), null);
			prompt.setClickable(true);
			promptClickListener = new PromptClickListener(prompt.getText(), typedArray.getString(R.styleable.CustomAttributes_message));
			prompt.setOnClickListener(promptClickListener);
		}
		typedArray.recycle();
	}

	/*
	 * Each date field xml resource contains 8 input fields which may be used in a variety of formats dependant 
	 * on what is returned in the dateTemplate object. The method below 
	 * enables the fields specified by the dateTemplate.
	 * 
	 * @param enabled
	 */
	private void enableRequiredFields(boolean enabled) {
		// The template needs three "?" characters at positions 0 to 7, because each position
		// indexes field and fieldIndices has three slots. For example, "?-?-?" enables inputs 0, 2
		// and 4.
		int index = dateTemplate.indexOf("?", 0);
		int i = 0;
		while (index > -1) {
			fieldIndices[i] = index;
			field[index].setEnabled(enabled);
			field[index].setHintTextColor(getResources().getColor(R.color.enabled_hint));
			// Points the previous input's focus-down at the current one, so the three inputs are
			// linked in template order.
			if (i>0) {
				field[fieldIndices[i-1]].setNextFocusDownId(field[index].getId());
			}
			index = dateTemplate.indexOf("?", index + 1);
			i++;
		}
		dateTemplate = dateTemplate.replace("?", "%s");
		setFieldListener(field[fieldIndices[0]], field[fieldIndices[1]], null);
		setFieldListener(field[fieldIndices[1]], field[fieldIndices[2]], field[fieldIndices[0]]);
		// The last input's next field starts as the layout's first input. Because it is created
		// last, this listener is the one held in listener that setNextFocusRightId(View)
		// redirects.
		setFieldListener(field[fieldIndices[2]], 
				findViewById(R.id.dateinputField1), field[fieldIndices[1]]
		);
		setNextFields();
	}

	private void setNextFields() {
		field[fieldIndices[0]].setNextFocusDownId(field[fieldIndices[1]].getId());
		field[fieldIndices[0]].setNextFocusForwardId(field[fieldIndices[1]].getId());
		field[fieldIndices[0]].setNextFocusRightId(field[fieldIndices[1]].getId());

		field[fieldIndices[1]].setNextFocusDownId(field[fieldIndices[2]].getId());
		field[fieldIndices[1]].setNextFocusForwardId(field[fieldIndices[2]].getId());
		field[fieldIndices[1]].setNextFocusRightId(field[fieldIndices[2]].getId());
	}

	/**
	 * Focus setters from outside apply to the last input in use, so focus leaves the group from
	 * there.
	 */
	public void setNextFocusDownId(int id) {
		field[fieldIndices[2]].setNextFocusDownId(id);
	}

	public void setNextFocusForwardId(int id) {
		field[fieldIndices[2]].setNextFocusForwardId(id);
	}

	public void setNextFocusRightId(int id) {
		field[fieldIndices[2]].setNextFocusRightId(id);
	}

	public void setNextFocusRightId(View field) {
		setNextFocusRightId(field.getId());
		// listener is the third input's listener, so this changes where that input hands on after
		// entry.
		listener.setNextField(field);
	}

	private void setFieldListener(EditText field, View nextField,
			EditText priorField) {
		listener = new SingleDigitFieldListener(context, field, nextField,	priorField);
		field.setOnKeyListener(listener);
		field.addTextChangedListener(listener);
	}

	/**
	 * True if any one input has text, which is looser than validate.
	 */
	public boolean isValid() {
		return field[fieldIndices[0]].getText().length() >= 1 
				|| field[fieldIndices[1]].getText().length() >= 1
				|| field[fieldIndices[2]].getText().length() >= 1;
	}

	@Override
	public String toString() {
		// For example, the template "%s-%s-%s" with inputs 1, 5 and 9 gives "1-5-9".
		return String.format(dateTemplate, field[fieldIndices[0]].getText().toString(),
				field[fieldIndices[1]].getText().toString(),
				field[fieldIndices[2]].getText().toString());
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Gaining focus with the first input empty passes focus to that input. Losing focus, or
		// gaining it when the first input already has text, makes the container clear focus.
		if (gainFocus != true || field[fieldIndices[0]].length() != 0) {
			clearFocus();
		} else {
			field[fieldIndices[0]].requestFocus();
		}
	}

	public void refreshTemplate() {
		// The template is read again first because enableRequiredFields turns every "?" into "%s",
		// and setup would then find no "?" to mark inputs.
		dateTemplate = MAMClient.instance().getMemorableDateTemplate();
		setup(context, attrs);
	}

	public String template() {
		return dateTemplate;
	}

	@Override
	public void setEnabled(boolean enabled) {
		for (int i = 0; i < 8; i ++) {
			field[i].setEnabled(false);
		}
		// Only the three inputs the template marks are enabled again.
		for (int i = 0; enabled && i < 3; i ++) {
			field[fieldIndices[i]].setEnabled(true);
		}
	}

	@Override
	public boolean validate() {
		boolean valid = true;
		// The cast needs this view's context to be a MobileAccountManagementActivity; any other
		// context throws ClassCastException.
		if (fieldIsEmpty(field[fieldIndices[0]]) || fieldIsEmpty(field[fieldIndices[1]]) || fieldIsEmpty(field[fieldIndices[2]])) {
			valid = false;
			((MobileAccountManagementActivity)context).shakeView(this);
		}

		return valid;
	}

	private boolean fieldIsEmpty(EditText field) {
		// Null text and "" count as empty. Whitespace counts as filled.
		return (null == field.getText() || (field.getText().toString().isEmpty()));
	}

	@Override
	public String validationErrorMessage() {
		// The message is shown only after setErrorView has given a view. It is returned either
		// way, and is null until setValidationErrorMessage has been called.
		if (null != errorView) {
			errorView.setText(errorMessage);
			errorView.setVisibility(View.VISIBLE);
		}
		return errorMessage;
	}

	@Override
	public void setValidationErrorMessage(String aValidationErrorMessage) {
		errorMessage = aValidationErrorMessage;
	}

	@Override
	public void setErrorView(TextView aErrorView) {
		errorView = aErrorView;
	}

	public void setFragmentManager(FragmentManager fragmentManager) {
		promptClickListener.setFragmentManager(fragmentManager);
	}

	/**
	 * The ids of the first and last inputs in use let neighbouring views chain their focus to this
	 * group.
	 */
	public int getFirstFocusId() {
		return field[fieldIndices[0]].getId();
	}

	public int getLastFocusId() {
		return field[fieldIndices[2]].getId();
	}

	@Override
	public void requestFocusToFailedField() {
		// Focus goes to the first input in use, even when another input is the empty one.
		field[fieldIndices[0]].requestFocus();
	}
}
