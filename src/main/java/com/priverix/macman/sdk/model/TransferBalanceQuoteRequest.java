/*
 * Request body for quoting a transfer between two balances, made of a source TransferBalance, a
 * Money amount and a destination TransferBalance. The no-arg constructor creates both balances, so
 * the five-argument constructor and the String setters can fill the account number and balance
 * code in place.
 */
package com.priverix.macman.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;

public final class TransferBalanceQuoteRequest {

	private TransferBalance sourceBalance;
	private Money transferAmount;

	private TransferBalance destinationBalance;
	
	public TransferBalanceQuoteRequest() {
		sourceBalance = new TransferBalance();
		destinationBalance = new TransferBalance();
	}
	
	public TransferBalanceQuoteRequest(String sourceAccountNo, String sourceBalanceCode, Money transferAmount, String destinationAccountNo, String destinationBalanceCode) {
		// this() must come first because the String setters write into the balances it creates.
		this();
		this.setSourceBalance(sourceAccountNo,sourceBalanceCode);
		this.transferAmount = transferAmount;
		this.setDestinationBalance(destinationAccountNo, destinationBalanceCode);
	}
	
	public TransferBalance getSourceBalance() {
		return sourceBalance;
	}

	public Money getTransferAmount() {
		return transferAmount;
	}

	public TransferBalance getDestinationBalance() {
		return destinationBalance;
	}


	/**
	 * Writes into the current sourceBalance instead of replacing it. It therefore needs a non-null
	 * sourceBalance, and it also changes any TransferBalance passed earlier to the object
	 * overload.
	 */
	@JsonIgnore(true)
	public void setSourceBalance(String accountNo, String balanceCode) {
		this.sourceBalance.prdBalance.balanceCode = balanceCode;
		this.sourceBalance.account.accountNo = accountNo;
	}

	public void setSourceBalance(TransferBalance sourceBalance) {
		this.sourceBalance = sourceBalance;
	}

	public void setTransferAmount(Money transferAmount) {
		this.transferAmount = transferAmount;
	}

	/**
	 * Makes the same in-place write as setSourceBalance, on the destination side.
	 */
	@JsonIgnore(true)
	public void setDestinationBalance(String accountNo, String balanceCode) {
		this.destinationBalance.prdBalance.balanceCode = balanceCode;
		this.destinationBalance.account.accountNo = accountNo;
	}
	
	public void setDestinationBalance(TransferBalance destinationBalance) {
		this.destinationBalance = destinationBalance;
	}

	@JsonIgnore(true)
	@Override
	public String toString() {
		return CustomObjectMapper.toString(this);
	}

}
