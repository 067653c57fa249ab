/*
 * Mutable holder for a balance-transfer quote. It holds the source, destination, requested and
 * total amounts, a fee, an FX rate as a String, and both the source and destination
 * TransferBalance. Like TopupQuoteResponse it implements IQuoteResponse, and it differs by also
 * carrying sourceBalance. Every value is assigned through a setter.
 */
package com.priverix.macman.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.interfaces.IQuoteResponse;

public final class TransferBalanceQuoteResponse implements IQuoteResponse{
    private Money sourceAmount;
    private Money destinationAmount;
    /**
     * Kept as text; no conversion happens here.
     */
    private String fxRate;
    private Money requestedAmount;
	private Money totalAmount;
    private Money fee;
    /**
     * Both balances are TransferBalance objects, so each carries a PrdBalance and an Account.
     */
    private TransferBalance destinationBalance;
    private TransferBalance sourceBalance;
    
	public Money getSourceAmount() {
		return sourceAmount;
	}

	public void setSourceAmount(Money sourceAmount) {
		this.sourceAmount = sourceAmount;
	}

	public Money getDestinationAmount() {
		return destinationAmount;
	}

	public void setDestinationAmount(Money destinationAmount) {
		this.destinationAmount = destinationAmount;
	}

	public Money getTotalAmount() {
		return totalAmount;
	}
	
	public void setTotalAmount(Money totalAmount) {
		this.totalAmount = totalAmount;
	}

	public Money getFee() {
		return fee;
	}

	public void setFee(Money fee) {
		this.fee = fee;
	}

	public TransferBalance getDestinationBalance() {
		return destinationBalance;
	}

	public void setDestinationBalance(TransferBalance destinationBalance) {
		this.destinationBalance = destinationBalance;
	}

	public TransferBalance getSourceBalance() {
		return sourceBalance;
	}

	public void setSourceBalance(TransferBalance sourceBalance) {
		this.sourceBalance = sourceBalance;
	}

	public String getFxRate() {
		return fxRate;
	}

	public void setFxRate(String fxRate) {
		this.fxRate = fxRate;
	}

	/**
	 * Delegates to CustomObjectMapper, as the other request and quote classes here do.
	 */
	@JsonIgnore(true)
	@Override
	public String toString() {
		return CustomObjectMapper.toString(this);
	}

	public Money getRequestedAmount() {
		return requestedAmount;
	}

	public void setRequestedAmount(Money requestedAmount) {
		this.requestedAmount = requestedAmount;
	}

}
