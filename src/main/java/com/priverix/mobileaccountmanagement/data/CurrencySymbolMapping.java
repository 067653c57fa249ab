/*
 * Describes one currency by code, name, sign and subunit size. It derives the number of decimal
 * places to show from the subunit and looks up a flag drawable by currency code.
 */
package com.priverix.mobileaccountmanagement.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.priverix.mobileaccountmanagement.Utilities.MoneyUtilities;

public class CurrencySymbolMapping 
{
	private double subunit;
	private String ccyCode;
	private String ccyName;
	private String sign;
	
	public CurrencySymbolMapping()
	{
		
	}
	
	public CurrencySymbolMapping(String ccyCode, String ccyName, String sign, double subunit)
	{
		this.ccyCode= ccyCode;
		this.ccyName= ccyName;
		this.sign= sign;
		this.subunit= subunit;
	}
	
	public double getSubunit()
	{
		return subunit;
	}
	
	public String getCcyCode()
	{
		return ccyCode;
	}
	
	public String getCcyName()
	{
		return ccyName;
	}
	
	public String getSign()
	{
		return sign;
	}
	
	/**
	 * A subunit of 0 gives 0 digits. Otherwise the subunit is passed through
	 * roundToPlacesSignificantFigures with 1 and compared with 0.1 for 1 digit, then with 2 and
	 * compared with 0.01 for 2 digits, and anything else gives 3. The starting value of 2 is
	 * always replaced.
	 */
	public int maximumFractionDigits()
	{
		int maximumFractionDigits= 2;
		
		if(getSubunit() == 0)
		{
			maximumFractionDigits= 0;
		}
		else if(MoneyUtilities.roundToPlacesSignificantFigures(getSubunit(), 1) == 0.1)
		{
			maximumFractionDigits= 1;
		}
		else if(MoneyUtilities.roundToPlacesSignificantFigures(getSubunit(), 2) == 0.01)
		{
			maximumFractionDigits= 2;
		}
		else
		{
			maximumFractionDigits= 3;
		}
		
		return maximumFractionDigits;
	}
	
	public static Drawable iconForCurrency(final Context context, final String currencyCode)
	{
		// The resource name is looked up in lower case, so code "EUR" looks for ccyflag_eur.
		// getIdentifier returns 0 when no such drawable exists, which triggers the fallback to
		// ccyflag_default.
		String iconName= "ccyflag_" + currencyCode;
		
		int currencyIcon= context.getResources().getIdentifier(iconName.toLowerCase(), "drawable", context.getPackageName());
		
		if(currencyIcon == 0)
		{
			iconName= "ccyflag_default";
			currencyIcon= context.getResources().getIdentifier(iconName.toLowerCase(), "drawable", context.getPackageName());
		}
		
		return context.getResources().getDrawable(currencyIcon);
	}
}
