/*
 * Finds the balance whose code is MAIN in a balance collection, shows its available-to-spend
 * amount with the currency symbol in the given text view, and returns that balance; the other type
 * codes are shared constants for callers.
 */
package com.priverix.mobileaccountmanagement.data;

import android.content.Context;
import android.widget.TextView;

import com.priverix.macman.sdk.model.Balance;
import com.priverix.macman.sdk.model.BalanceCollection;
import com.priverix.mobileaccountmanagement.Utilities.MoneyUtilities;

public abstract class AccountBalance
{    
	
	public static final String BALANCE_TYPE_WALLET1= "WALLET1";
	public static final String BALANCE_TYPE_SECONDARY= "SECONDARY";
	public static final String BALANCE_TYPE_MAIN= "MAIN";
	public static final String BALANCE_TYPE_DFPL= "DFPL";

	/**
	 * Scans in collection order and stops at the first MAIN match, so only that one is shown. If
	 * none matches, the text view is left unchanged and null is returned.
	 */
	public static Balance displayMainBalance(final Context context, final BalanceCollection balances,final TextView accountBalanceTextView)
	{
		Balance mainBalance= null;
		for(int balanceIndex = 0; balanceIndex < balances.numberOfBalances(); balanceIndex++)
		{
			Balance balance= balances.balanceAt(balanceIndex);
			if(balance.getCode().equals(BALANCE_TYPE_MAIN))
			{
				accountBalanceTextView.setText(MoneyUtilities.floatFormattedWithCurrencySymbol(balance.getAvailableToSpend(),context));
				mainBalance= balance;
				break;
			}
		}
		return mainBalance;
	}
}
