/*
 * A MonthYearDateFieldWithPrompt that inflates a day-month-year layout and takes dateValue's hint
 * from the hint attribute after the parent's init. It shows fieldCalendar as a two-digit day, a
 * short month name and a four-digit year.
 */
package com.priverix.mobileaccountmanagement.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.priverix.mobileaccountmanagement.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DayMonthYearDateFieldWithPrompt extends MonthYearDateFieldWithPrompt {

	public DayMonthYearDateFieldWithPrompt(Context context) {
		super(context);
	}

	public DayMonthYearDateFieldWithPrompt(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public DayMonthYearDateFieldWithPrompt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void init(AttributeSet attrs) {
		// The parent's init runs first. Then the hint for dateValue comes from the hint attribute.
		super.init(attrs);
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
				R.styleable.CustomAttributes);
		dateValue.setHint(typedArray.getString(R.styleable.CustomAttributes_hint));
		typedArray.recycle();	
	}

	@Override
	protected void updateDateValue() {
		// Locale.UK keeps month names in English whatever the device locale is. A new formatter is
		// built on each call.
		final SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.UK);	
		dateValue.setText(format.format(fieldCalendar.getTime()));
	}
	
	@Override
	protected void inflateView(LayoutInflater inflater) {
		// Overrides the parent's inflation so that this class's layout is used instead of the
		// parent's.
		inflater.inflate(R.layout.day_month_year_date_field, this);
	}
}
