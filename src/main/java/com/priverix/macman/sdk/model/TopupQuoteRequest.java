/*
 * Request body for a top-up quote: a payment card type, a Money load amount and a destination
 * balance code nested as destinationBalance.prdBalance.balanceCode. The no-arg constructor builds
 * the nested objects eagerly, so the balance code can be written through that chain without null
 * checks.
 */
package com.priverix.macman.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;

public final class TopupQuoteRequest {

	private String paymentCardType;
	
	private Money loadAmount;
	
	private DestinationBalance destinationBalance;
	
	public TopupQuoteRequest() {
		destinationBalance = new DestinationBalance();
	}
	
	public TopupQuoteRequest(String paymentCardType, Money loadAmount, String balanceCode) {
		// this() must run first because it creates destinationBalance, which the next lines write
		// into.
		this();
		this.paymentCardType = paymentCardType;
		this.loadAmount = loadAmount;
		this.destinationBalance.prdBalance.balanceCode = balanceCode;
	}
	
	
	public String getPaymentCardType() {
		return paymentCardType;
	}

	public void setPaymentCardType(String paymentCardType) {
		this.paymentCardType = paymentCardType;
	}

	public Money getLoadAmount() {
		return loadAmount;
	}

	public void setLoadAmount(Money loadAmount) {
		this.loadAmount = loadAmount;
	}

	public DestinationBalance getDestinationBalance() {
		return destinationBalance;
	}


	public void setDestinationBalance(DestinationBalance destinationBalance) {
		this.destinationBalance = destinationBalance;
	}


	@JsonIgnore(true)
	@Override
	public String toString() {
		return CustomObjectMapper.toString(this);
	}


	public static class DestinationBalance
	{
		public PrdBalance prdBalance = new PrdBalance();
		
		@JsonIgnore(true)
		@Override
		public String toString() {
			return CustomObjectMapper.toString(this);
		}

	}
	public static class PrdBalance
	{
		public String balanceCode;
		/**
		 * Starts as an empty string, unlike balanceCode, which stays null until assigned.
		 */
		public String maxBalanceAmount = "";
		
		@JsonIgnore(true)
		@Override
		public String toString() {
			return CustomObjectMapper.toString(this);
		}

	}
	
	
}
