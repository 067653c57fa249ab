/*
 * Keeps a single shared set of top-up fees fetched from the MAMClient service and computes charges
 * from it. getFees fills the set asynchronously through addFees. Later calls find a fee by
 * category through getFeeOfType, and clearFees swaps in an empty set. A positive percentage is
 * applied to the entered amount; otherwise the fixed amount is charged.
 */
package com.priverix.mobileaccountmanagement.data;

import android.app.Application;

import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.AppClientOperation;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.model.Fee;
import com.priverix.macman.sdk.model.Fees;
import com.priverix.mobileaccountmanagement.interfaces.FeesCallBack;

import java.util.Locale;

public class TopupFees implements Fees
{    	
	/**
	 * Created lazily in instance, with no locking.
	 */
	private static TopupFees feesInstance = null;
    
	private Fees fees;
	
    private TopupFees()
    {
    	
    }
    
    public static TopupFees instance()
    {
    	if(feesInstance == null)
    		feesInstance = new TopupFees();
        return feesInstance;
    }
    
    /**
     * Holds the most recent request so cancelOperation can stop it; each getFees call replaces it.
     */
    private AppClientOperation getFeesOperation= null;
    
    public void addFees(final Fees fees)
    {
    	this.fees= fees;
    }
    
    /**
     * When fees are already held, callBack is called at once and a new request is still made; its
     * success replaces the fees and calls callBack again. When no fees are held, callBack runs
     * only after the request succeeds.
     */
    public void getFees(final Application application, final FeesCallBack callBack, final AppClientErrorHandler callBackError)
    {
    	if(!isEmpty())
    	{
    		callBack.onSuccess();    				
    	}
    	getFeesOperation= MAMClient.instance().getFees(application, new SuccessHandlers.OnGetFees()
    	{
			@Override
			public void onSuccess(Fees fees) 
			{
				addFees(fees);
				if (callBack!= null)
				{
					callBack.onSuccess();
				}
			}
		}, callBackError);
    }
    
    public void cancelOperation()
    {
    	if(getFeesOperation != null)
    		getFeesOperation.cancel();
    }
    
    /**
     * A missing set and a set with zero fees both count as empty.
     */
    private boolean isEmpty() 
    {
    	if(fees == null || fees.getNumberOfFees() == 0)
    		return true;
    	
		return false;
	}

	@Override
	public Fee getFeeAt(int index) 
	{
		return fees.getFeeAt(index);
	}

	@Override
	public int getNumberOfFees()
	{
		return fees == null ? 0 : fees.getNumberOfFees();
	}
	
	public static final String DEBIT = "DEBIT";
	public static final String CREDIT = "CREDIT";

	/**
	 * Returns the percentage of the first fee whose category matches, or 0 when none matches.
	 */
	public float feePercentage(final String category) 
	{
		float feePercentage = 0.0f;
		Fee fee = getFeeOfType(category);
		
		if(fee != null)
			feePercentage = fee.getPercentageFeeValue();
		
		return feePercentage;
	}
	
	/**
	 * A positive percentage takes precedence over the fixed fee. For example, amount "50" at 2.5
	 * gives 1.25, and an amount that does not parse, such as ".", gives 0. Otherwise the fixed
	 * amount is charged whatever the amount is. An empty amount or a missing category gives 0.
	 */
	public float calculateFee(final String category, final String amount) 
	{
		float currentFee = 0.0f;
		Fee fee = getFeeOfType(category);
		
		if(fee != null && (!amount.isEmpty()))
		{
			float feePercentage = fee.getPercentageFeeValue();
			
			if(feePercentage > 0.0f)
			{
				try
				{
					currentFee = (Float.valueOf(amount) * feePercentage) / 100;
				}
				catch (NumberFormatException e)
				{
					currentFee = 0.0f;
				}
			}
			else
			{
				// The fixed fee comes from its amount string, parsed as a float.
				currentFee = Float.valueOf(fee.getFixedFeeValue().getAmount());
			}
		}
		
		return currentFee;
	}
	
	/**
	 * Matches the category exactly and returns the first match, so later fees with the same
	 * category are ignored.
	 */
	private Fee getFeeOfType(String feeType)
	{
		for(int index = 0; index < getNumberOfFees(); index++)
		{
			Fee fee = getFeeAt(index);
			if(fee.getCategory().equals(feeType))
				return fee;
		}
		
		return null;
	}
	
    /**
     * The description is upper-cased with the UK locale and compared exactly with each entry, so
     * entries must already be upper case. An empty array gives false.
     */
    public boolean isDebitCard(String[] cardArrays, String cardDescription)
    {
    	for(int cardArraysIndex = 0; cardArraysIndex < cardArrays.length; cardArraysIndex++)
    	{
    		if(cardArrays[cardArraysIndex].equals(cardDescription.toUpperCase(Locale.UK)))
    		{
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Replaces the held fees with an empty set rather than null. getNumberOfFees then returns 0,
     * and the next getFees waits for the server before calling back.
     */
    public void clearFees()
    {
    	fees= new Fees() {
			
			@Override
			public Fee getFeeAt(int index) {
				return null;
			}
			
			@Override
			public int getNumberOfFees() {
				return 0;
			}
		};
    }
}
