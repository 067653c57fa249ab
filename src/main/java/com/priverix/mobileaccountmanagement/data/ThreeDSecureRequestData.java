/*
 * Copies the six strings of a card payment result that a 3-D Secure step needs into a Parcelable
 * object, so they can be passed between Android components. The parcel form is a single string
 * array, and its order must match between writeToParcel and the private Parcel constructor.
 */
package com.priverix.mobileaccountmanagement.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.priverix.macman.sdk.model.CardPaymentResult;

public class ThreeDSecureRequestData implements Parcelable, CardPaymentResult {

	private String callBackUrl;
	private String issuerUrl;
	private String pspTxnId;
	private String secureCodeMsg;
	private String transactionStatus;
	private String txnRef;
	
	public ThreeDSecureRequestData(final CardPaymentResult cardPaymentResult)
	{
		callBackUrl= cardPaymentResult.getCallBackUrl();
		issuerUrl= cardPaymentResult.getIssuerUrl();
		pspTxnId= cardPaymentResult.getPspTxnId();
		secureCodeMsg= cardPaymentResult.getSecureCodeMsg();
		transactionStatus= cardPaymentResult.getTransactionStatus();
		txnRef= cardPaymentResult.getTxnRef();
	}
	
	@Override
	public String getCallBackUrl()
	{
		return callBackUrl;
	}

	@Override
	public String getIssuerUrl()
	{
		return issuerUrl;
	}

	@Override
	public String getPspTxnId()
	{
		return pspTxnId;
	}

	@Override
	public String getSecureCodeMsg()
	{
		return secureCodeMsg;
	}

	@Override
	public String getTransactionStatus()
	{
		return transactionStatus;
	}

	@Override
	public String getTxnRef()
	{
		return txnRef;
	}

	/**
	 * Android uses this to rebuild instances from a parcel and to create typed arrays of them.
	 */
	public static final Parcelable.Creator<ThreeDSecureRequestData> CREATOR= new Parcelable.Creator<ThreeDSecureRequestData>()
	{
        @Override
        public ThreeDSecureRequestData createFromParcel(Parcel in) 
        {
            return new ThreeDSecureRequestData(in);
        }
        
        @Override
        public ThreeDSecureRequestData[] newArray(int size) 
        {
            return new ThreeDSecureRequestData[size];
        }
    };
    
	private ThreeDSecureRequestData(Parcel in)
	{
		// Sized six to match the array written by writeToParcel, because readStringArray requires
		// the target length to equal the stored length.
		String[] data= new String[6];
		
		in.readStringArray(data);
		callBackUrl= data[0];
		issuerUrl= data[1];
		pspTxnId= data[2];
		secureCodeMsg= data[3];
		transactionStatus= data[4];
		txnRef= data[5];
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The field order here defines indices 0 to 5 read back in the Parcel constructor, so
		// adding or reordering fields means changing both places.
		dest.writeStringArray(new String[] {callBackUrl, issuerUrl, pspTxnId, secureCodeMsg, transactionStatus, txnRef});
	}
}
