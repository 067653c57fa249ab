/*
 * Identifies one balance for a transfer by pairing a PrdBalance, holding a balance code and max
 * amount, with an Account, holding an account number and card fields. Both nested objects are
 * created on construction, so callers can assign their public fields directly.
 */
package com.priverix.macman.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;

public class TransferBalance {

	public PrdBalance prdBalance = new PrdBalance();
	public Account account = new Account();

	public static class PrdBalance {
		public String balanceCode;
		public String maxBalanceAmount = "";

		@JsonIgnore(true)
		@Override
		public String toString() {
			return CustomObjectMapper.toString(this);
		}
	}

	public static class Account {
		public String accountNo;
		/**
		 * Card fields default to empty strings; only accountNo starts null.
		 */
		public String cardPan = "";
		public String cardSerial = "";
		public String extAccountNo = "";
		public String panLastDigits = "";

		@JsonIgnore(true)
		@Override
		public String toString() {
			return CustomObjectMapper.toString(this);
		}
	}

	@JsonIgnore(true)
	@Override
	public String toString() {
		return CustomObjectMapper.toString(this);
	}

}
