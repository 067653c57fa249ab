/*
 * Lists the currency codes from an FXRates exchange-rate map, reusing the parent's counting and
 * item lookup but giving every row the same default flag icon instead of a per-currency one.
 */
package com.priverix.mobileaccountmanagement.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.data.FXRates;

public class CurrencyLongNameFilterListAdapter extends CurrencyFilterListAdapter {

	private final FXRates fxRates;
	public CurrencyLongNameFilterListAdapter(Activity activity,	FXRates fxRates) {
		super(activity,fxRates.getExchangeRates());
		this.fxRates = fxRates;
	}

	@Override
	protected View doGetView(int position, ViewGroup parent, int resourceId) {
		TextView view = (TextView) inf.inflate(resourceId, parent, false);

		view.setText(" " + getItem(position));
		view.setCompoundDrawablesWithIntrinsicBounds(getDefaultIcon(view), null, null, null);
		return view;
	}

	private Drawable getDefaultIcon(TextView view) {
		Context context = view.getContext();
		// The drawable is found by name at run time; if no drawable of that name exists,
		// getIdentifier returns 0 and getDrawable throws Resources.NotFoundException.
		return context.getResources().getDrawable(
				context.getResources().getIdentifier("ccyflag_default",
				"drawable", context.getPackageName()));
	}
}
