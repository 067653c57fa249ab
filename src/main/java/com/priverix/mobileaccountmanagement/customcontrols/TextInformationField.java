/*
 * Displays a read-only pair of prompt and information texts inflated from a layout. Setup finds
 * both TextViews and, outside the layout editor, applies the prompt, orientation and
 * information-gravity attributes. setInformation and setPrompt change the texts afterwards, and
 * toString and prompt read them back.
 */
package com.priverix.mobileaccountmanagement.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.R;

public class TextInformationField extends LinearLayout {

	protected TextView prompt;
	protected TextView information;

	public TextInformationField(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs);
	}

	public TextInformationField(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setup(context, attrs);
	}

	public TextInformationField(Context context) {
		super(context);
		setup(context, null);
	}

	protected void inflateLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.text_information_field, this);
	}

	protected void setup(Context context, AttributeSet attrs) {
		inflateLayout(context);

		prompt = (TextView) findViewById(R.id.prompt);
		information = (TextView) findViewById(R.id.information);

		// Attributes are skipped in the layout editor, so previews show the layout's own texts.
		if (attrs != null && isInEditMode() == false) {
			init(attrs);
		}
	}

	protected void init(AttributeSet attrs) {
		TypedArray styledAttributes = getContext().obtainStyledAttributes(
				attrs, R.styleable.CustomAttributes);
		prompt.setText(styledAttributes.getString(R.styleable.CustomAttributes_prompt));

		// The default is VERTICAL; only HORIZONTAL changes the layout.
		int orientation = styledAttributes
				.getInteger(R.styleable.CustomAttributes_orientation, VERTICAL);
		if (orientation == HORIZONTAL) {
			// Only the inner fieldLayout is turned horizontal; the outer container keeps its own
			// orientation.
			LinearLayout fieldLayout = (LinearLayout) findViewById(R.id.fieldLayout);
			fieldLayout.setOrientation(orientation);

			// Zero width with weight 1 makes the information text take all the width left beside
			// the prompt in the horizontal row.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					0, LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1;
			information.setLayoutParams(layoutParams);
		}

		// Defaults to Gravity.LEFT when the attribute is absent.
		int informationGravity = styledAttributes
				.getInteger(R.styleable.CustomAttributes_informationGravity,
						Gravity.LEFT);
		information.setGravity(informationGravity);

		styledAttributes.recycle();
	}

	public void setInformation(String information) {
		this.information.setText(information);
	}

	@Override
	public String toString() {
		return this.information.getText().toString();
	}

	public void setPrompt(String prompt) {
		this.prompt.setText(prompt);
	}

	public String prompt() {
		return prompt.getText().toString();
	}
}
