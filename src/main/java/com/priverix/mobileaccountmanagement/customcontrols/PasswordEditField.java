/*
 * Password version of the labelled text field, inflated from a layout with an eye toggle. The
 * overridden setup looks up the eye views before calling init, because init attaches the toggle
 * listener to them. When the viewFieldOption attribute is true, the field becomes a masked text
 * password. Each tap on the eye layout then switches between masked and plain text and swaps the
 * eye image.
 */
package com.priverix.mobileaccountmanagement.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.R;

public class PasswordEditField extends EditFieldWithPrompt {

	private LinearLayout eyeLayout;
	private ImageView eye;
	private Context context;

	/**
	 * The super constructor already calls the overridden setup, before this.context is assigned,
	 * so it is not called again here.
	 */
	public PasswordEditField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public PasswordEditField(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void inflateLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.password_edit_field_with_prompt, this);
	}

	/**
	 * Runs from the super constructor, before this.context is set, so it uses only the context
	 * argument.
	 */
	@Override
	protected void setup(Context context, AttributeSet attrs) {
		this.activity = context;
		inflateLayout(context);

		prompt = (TextView) findViewById(R.id.prompt);
		inputField = (EditText) findViewById(R.id.inputField);
		eyeLayout = (LinearLayout) findViewById(R.id.eye_layout);
		eye = (ImageView) findViewById(R.id.eye_opened);

		if (attrs != null) {
			init(attrs);
		}

		setFocusable(true);
		setFocusableInTouchMode(true);
		inputField.setNextFocusDownId(getNextFocusDownId());
	}

	@Override
	protected void init(AttributeSet attrs) {
		// Applies the base attributes first, so the password input type below overrides whatever
		// input type the base init chose.
		super.init(attrs);

		TypedArray styledAttributes = getContext().obtainStyledAttributes(
				attrs, R.styleable.CustomAttributes);
		boolean viewFieldsOption = styledAttributes.getBoolean(
				R.styleable.CustomAttributes_viewFieldOption, false);

		if (viewFieldsOption) {
			inputField.setTransformationMethod(new PasswordTransformationMethod());
			inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			eyeLayout.setOnClickListener(new OnClickListener() {
				// Each listener keeps its own state, where false means the text is masked. The
				// first tap reveals the text and shows the closed-eye image, and the second tap
				// masks it again.
				private boolean clicked = false;

				@Override
				public void onClick(View v) {
					if (!clicked) {
						eye.setBackgroundResource(R.drawable.closed_eye);
						inputField.setTransformationMethod(null);
					} else {
						eye.setBackgroundResource(R.drawable.opened_eye);
						inputField
								.setTransformationMethod(new PasswordTransformationMethod());
					}
					clicked = !clicked;
				}
			});
		}
		styledAttributes.recycle();
	}
}
