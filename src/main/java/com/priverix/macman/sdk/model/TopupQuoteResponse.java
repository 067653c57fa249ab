/*
 * Mutable holder for a top-up quote. It holds the requested, source, destination and total
 * amounts, a fee, an FX rate kept as a String, and the destination TransferBalance. Values arrive
 * through setters, and a TopupRequest carries the quote as its loadQuote.
 */
package com.priverix.macman.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.interfaces.IQuoteResponse;

public class TopupQuoteResponse implements IQuoteResponse {
    private Money destinationAmount;
    /**
     * Unlike the DestinationBalance in TopupQuoteRequest, this is a TransferBalance, which also
     * carries Account details.
     */
    private TransferBalance destinationBalance;
    private Money fee;

    /**
     * Kept as text; no parsing or arithmetic is done on it here.
     */
    private String fxRate;
    private Money requestedAmount;
    private Money sourceAmount;
    private Money totalAmount;

	public Money getDestinationAmount() {
		return destinationAmount;
	}

	public void setDestinationAmount(Money destinationAmount) {
		this.destinationAmount = destinationAmount;
	}

	public TransferBalance getDestinationBalance() {
		return destinationBalance;
	}

	public void setDestinationBalance(TransferBalance destinationBalance) {
		this.destinationBalance = destinationBalance;
	}

	public Money getFee() {
		return fee;
	}

	public void setFee(Money fee) {
		this.fee = fee;
	}

	public String getFxRate() {
		return fxRate;
	}

	public void setFxRate(String fxRate) {
		this.fxRate = fxRate;
	}

	public Money getSourceAmount() {
		return sourceAmount;
	}

	public void setSourceAmount(Money sourceAmount) {
		this.sourceAmount = sourceAmount;
	}

	public Money getRequestedAmount() {
		return requestedAmount;
	}
	
	public void setRequestedAmount(Money requestedAmount) {
		this.requestedAmount = requestedAmount;
	}

	public Money getTotalAmount() {
		return totalAmount;
	}
	
	public void setTotalAmount(Money totalAmount) {
		this.totalAmount = totalAmount;
	}
	
	@JsonIgnore(true)
	@Override
	public String toString() {
		return CustomObjectMapper.toString(this);
	}

}
