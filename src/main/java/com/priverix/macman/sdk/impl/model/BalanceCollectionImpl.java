/*
 * Balances of one account number, bound from the JSON keys accountNo and balances, with helpers to
 * count, index and filter them.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.Balance;
import com.priverix.macman.sdk.model.BalanceCollection;

import java.util.ArrayList;
import java.util.List;

public final class BalanceCollectionImpl implements BalanceCollection {

  @JsonProperty
  private String accountNo;
  @JsonProperty
  private List<Balance> balances;

  /**
   * Ignored for JSON so this alias adds no accountNumber key beside accountNo.
   */
  @Override
  @JsonIgnore(value = true)
  public String getAccountNumber() {
    return accountNo;
  }

  @Override
  @JsonIgnore(value = true)
  public final List<Balance> getBalances() {
    return balances;
  }

  /**
   * Count and index lookups delegate to the list, and an index outside 0 to size minus one throws
   * IndexOutOfBoundsException.
   */
  @Override
  @JsonIgnore(value = true)
  public int numberOfBalances() {
    return balances.size();
  }

  @Override
  @JsonIgnore(value = true)
  public Balance balanceAt(int index) {
    return balances.get(index);
  }

  @Override
  @JsonIgnore(value = true)
  public String toString() {
    return CustomObjectMapper.toString(this);
  }

  /**
   * Builds a new list holding only the balances whose status equals "A", in their original order.
   * For example, statuses A, C, A yield the first and third entries, and the stored list is left
   * unchanged.
   */
  @Override
  @JsonIgnore(value = true)
  public List<Balance> getActiveBalances() {
    List<Balance> activeBalances = new ArrayList<Balance>();
    for (Balance balance : balances) {
      if (balance.getStatus().equals("A"))
        activeBalances.add(balance);
    }
    return activeBalances;
  }

}
