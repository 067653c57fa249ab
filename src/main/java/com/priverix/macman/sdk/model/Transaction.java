/*
 * Read-only view of one transaction: dates as Date, amounts and fees as Money, and the cleared
 * value, FX rate, result code and reference as Strings.
 */
package com.priverix.macman.sdk.model;

import java.util.Date;
import java.util.List;

public interface Transaction {
	public Date getAppliedDate();
	public String getCleared();
	public Date getClearedDate();
	public String getCardAcceptor();
	public String getCardPan();
	public Money getBillingValue();
	public Money getFeeValue();
	public List<Money> getFees();
	public String getFxRate();
	public String getResultCode();
	public String getReasonText();
	public Money getSrcValue();
	public Date getTxnDate();
	public String getTxnRef();
	public String getType();
	public String getStatus();
	
}
