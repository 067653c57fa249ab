/*
 * Holds Transaction entries as a full list and a filtered list, with indexed access, a count and
 * append for another collection.
 */
package com.priverix.macman.sdk.model;

import java.util.List;

public interface TransactionCollection {
	public List<Transaction> getTransactions();
	public List<Transaction> getFilteredTransactions();
	public Transaction transactionAt(int index);
	public int numberOfTransactions();
	public void append(TransactionCollection transactions);
}
