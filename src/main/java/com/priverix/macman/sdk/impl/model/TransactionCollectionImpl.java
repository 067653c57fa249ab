/*
 * Holds transactions read from JSON under transactions, with append to merge in another collection
 * and a filtered view that drops zero-amount and status F entries. The raw list is shared:
 * getTransactions returns the live list, and append may adopt another collection's list by
 * reference. getFilteredTransactions builds a new list on every call.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.Transaction;
import com.priverix.macman.sdk.model.TransactionCollection;

import java.util.ArrayList;
import java.util.List;

public final class TransactionCollectionImpl implements TransactionCollection {
    
	@JsonProperty("transactions")
    List<Transaction> transactions;

    @JsonIgnore(true)
    private List<Transaction> preprocess() {
        // Capacity is sized from the raw count; the result can hold fewer entries after filtering.
        List<Transaction> processedTxns = new ArrayList<Transaction>(numberOfTransactions());
        if (transactions == null) {
            return processedTxns;
        }
        for (Transaction transaction : transactions) {

            // Do not count transactions with zero amount.
            // Do not count transactions with status "F".

            if (transaction.getBillingValue().getAmount().equals("0") ||
                    transaction.getStatus().equals("F")) {
                // Both checks are exact string matches: amounts 0, 12, 5 with statuses A, A, F
                // leave only the 12 entry, and an amount written as 0.00 is kept.
                continue;
            }

            processedTxns.add(transaction);
        }

        return processedTxns;
    }

    @Override
    @JsonIgnore(true)
    public int numberOfTransactions() {
        return transactions != null ? transactions.size() : 0;
    }

    @Override
    @JsonIgnore(true)
    public Transaction transactionAt(int index) {
        return transactions.get(index);
    }

    @Override
    public void append(final TransactionCollection collection) {
        if (collection != null) {
            if (transactions != null) {
                // The cast requires every collection passed in to be this class; any other
                // implementation throws ClassCastException.
                if (((TransactionCollectionImpl) collection).transactions != null) {
                    transactions.addAll(((TransactionCollectionImpl) collection).transactions);
                }
            } else {
                // Takes the other list itself rather than a copy, so later appends to this
                // collection also change the other collection's list.
                transactions = ((TransactionCollectionImpl) collection).transactions;
            }
        }
    }

    @Override
    @JsonIgnore(true)
    public final List<Transaction> getTransactions() {
        return this.transactions;
    }

    @Override
    @JsonIgnore(true)
    public final List<Transaction> getFilteredTransactions() {
        return this.preprocess();
    }

    @Override
    @JsonIgnore(true)
    public String toString() {
        return CustomObjectMapper.toString(this);
    }
}
