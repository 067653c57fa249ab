/*
 * Contract for holding a single reference string and reporting whether it is set.
 */
package com.priverix.macman.sdk.impl.http;

interface ICardholderRef 
{
	boolean isValid();

	String getCardholderRef();
	
	void setCardholderRef(String cardholderRef);
}
