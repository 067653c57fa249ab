/*
 * Shows a month-and-year value chosen through a DatePickerDialogFragment and reports whether one
 * has been chosen. The popup opens when the picker icon is tapped, when the control layout is
 * tapped while enabled, or when the field gains focus while enabled. It starts at the year and
 * month held in fieldCalendar. The popup calls back onDateSet, which stores the choice in
 * fieldCalendar and writes its formatted text to dateValue. The displayed text, not the calendar,
 * decides whether the field is empty for validation and for getDate.
 */
package com.priverix.mobileaccountmanagement.customcontrols;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.activities.MobileAccountManagementActivity;
import com.priverix.mobileaccountmanagement.fragments.DatePickerDialogFragment;
import com.priverix.mobileaccountmanagement.interfaces.ValidatableField;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MonthYearDateFieldWithPrompt extends LinearLayout implements
		DatePickerDialog.OnDateSetListener, ValidatableField {

	private TextView prompt;
	public TextView dateValue;
	/**
	 * Starts at the current time, so the first popup opens at the current month and year; clear
	 * leaves it unchanged.
	 */
	protected Calendar fieldCalendar = Calendar.getInstance();
	private String validationErrorMessage;
	private TextView errorView;
	/**
	 * Left null in the layout editor. Both shakeView and the popup need it, so they only work at
	 * runtime inside a MobileAccountManagementActivity.
	 */
	private MobileAccountManagementActivity context;
	private ImageView datePicker;
	/**
	 * Read from the date_type attribute, 0 when absent, and passed to the popup together with the
	 * prompt text as its title.
	 */
	private int date_type;

	public MonthYearDateFieldWithPrompt(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs);
	}

	public MonthYearDateFieldWithPrompt(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context, attrs);
	}

	public MonthYearDateFieldWithPrompt(Context context) {
		super(context);
		setup(context, null);
	}

	private void setup(Context context, AttributeSet attrs) {
		if (!isInEditMode()) {
			this.context = (MobileAccountManagementActivity) context;
		}

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflateView(inflater);

		prompt = (TextView) findViewById(R.id.prompt);
		dateValue = (TextView) findViewById(R.id.dateValue);
		datePicker = (ImageView) findViewById(R.id.datePicker);
		datePicker.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				displayCalendarPopup();
			}
		});

		if (attrs != null) {
			init(attrs);
		}

		// Focusable in touch mode so that a first tap gives the field focus, which opens the popup
		// through onFocusChanged.
		setFocusableInTouchMode(true);
		findViewById(R.id.control_layout).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				if (isEnabled()) {
					displayCalendarPopup();
				}
			}
			
		});

	}

	protected void inflateView(LayoutInflater inflater) {
		inflater.inflate(R.layout.month_year_date_field, this);
	}

	protected void init(AttributeSet attrs) {
		TypedArray styledAttributes = getContext().obtainStyledAttributes(
				attrs, R.styleable.CustomAttributes);
		prompt.setText(styledAttributes.getString(R.styleable.CustomAttributes_prompt));
		date_type = styledAttributes.getInteger(R.styleable.CustomAttributes_date_type, 0);
		
		styledAttributes.recycle();
	}

	/**
	 * Valid only once a date is shown; an empty field fails and the activity shakes it.
	 */
	public boolean isValid() {
		boolean valid = true;
		if (this.toString().length() == 0) {
			valid = false;
			context.shakeView(this);
		}

		return valid;
	}

	public String toString() {
		return dateValue.getText().toString();
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (gainFocus && isEnabled()) {
			displayCalendarPopup();
		}
	}

	private void displayCalendarPopup() {
		DatePickerDialogFragment newFragment = new DatePickerDialogFragment();
		// The dialog is given only the year and month; the day held in the calendar is not passed.
		newFragment.setTypeAndTitle(date_type, prompt.getText().toString());
		newFragment.setListener(this);
		newFragment.setDate(fieldCalendar.get(Calendar.YEAR), fieldCalendar.get(Calendar.MONTH));
		newFragment.show(context.getFragmentManager(), "date_picker_popup");
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The day is stored as well, although updateDateValue shows only the month and year.
		fieldCalendar.set(Calendar.YEAR, year);
		fieldCalendar.set(Calendar.MONTH, monthOfYear);
		fieldCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

		updateDateValue();
	}

	protected void updateDateValue() {
		// The UK locale keeps the English month abbreviation, followed by a four-digit year,
		// whatever the device locale is.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", Locale.UK);
		dateValue.setText(sdf.format(fieldCalendar.getTime()));
	}

	/**
	 * Returns null while the text is empty, including after clear, even though fieldCalendar still
	 * holds the last choice.
	 */
	public Date getDate() {
		return (this.toString().length() != 0) ? fieldCalendar.getTime()
				: null;
	}

	@Override
	public boolean validate() {
		return isValid();
	}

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

	/**
	 * Enables or disables the container and both child views. The layout click handler and
	 * onFocusChanged check isEnabled before opening the popup.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		dateValue.setEnabled(enabled);
		datePicker.setEnabled(enabled);
	}

	@Override
	public void requestFocusToFailedField() {
		datePicker.requestFocus();

	}

	@Override
	public void setErrorView(TextView errorView) {
		this.errorView = errorView;
	}

	/**
	 * Clears only the text, which makes isValid fail and getDate return null.
	 */
	public void clear() {
		dateValue.setText(null);		
	}

}
