/*
 * A mutable money value holding its amount and currency code as strings, built either empty or
 * from an int amount. toString renders it through CustomObjectMapper, so the printed form is
 * whatever that mapper writes for these properties.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.Money;

/**
 * The amount is kept in minor units as a string, e.g. 10.50 GBP is "1050".
 */
public class MoneyImpl implements Money {

  private String amount;
  private String currencyCode;

  public MoneyImpl() {
  }

  public MoneyImpl(int amount, String currencyCode) {
    // Example: new MoneyImpl(1050, "GBP") stores "1050", and -1050 keeps its sign as "-1050".
    this.amount = Integer.toString(amount);
    this.currencyCode = currencyCode;
  }

  @Override
  public String getAmount() {
    return amount;
  }

  @Override
  public void setAmount(String amount) {
    this.amount = amount;
  }

  @Override
  public String getCurrencyCode() {
    return currencyCode;
  }

  @Override
  public void setCurrencyCode(String currencyCode) {
    this.currencyCode = currencyCode;
  }

  @Override
  @JsonIgnore(value = true)
  public String toString() {
    return CustomObjectMapper.toString(this);
  }
}
