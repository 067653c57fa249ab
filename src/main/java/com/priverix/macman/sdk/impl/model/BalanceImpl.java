/*
 * A balance record with a code, a status, a currency, a maximum and six numbered amounts, plus two
 * named aliases onto the first two amounts.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.Balance;
import com.priverix.macman.sdk.model.Money;

/**
 * Unknown JSON keys are skipped instead of failing the read, and the type name balance labels this
 * class wherever type names are used.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("balance")
public final class BalanceImpl implements Balance {

  private String code;
  private String status;
  private MoneyImpl maxBalance;
  private MoneyImpl balance1;
  private MoneyImpl balance2;
  private MoneyImpl balance3;
  private MoneyImpl balance4;
  private MoneyImpl balance5;
  private MoneyImpl balance6;
  private String currency;

  /**
   * The cleared balance is balance1 under another name. It is ignored for JSON so the output gains
   * no duplicate clearedBalance key.
   */
  @Override
  @JsonIgnore(value = true)
  public Money getClearedBalance() {
    return getBalance1();
  }

  /**
   * Available-to-spend is balance2, ignored for the same reason, so it is null whenever balance2
   * is null.
   */
  @Override
  @JsonIgnore(value = true)
  public Money getAvailableToSpend() {
    return getBalance2();
  }

  @Override
  public String getCode() {
    return code;
  }

  @Override
  public Money getMaxBalance() {
    return maxBalance;
  }

  @Override
  public Money getBalance1() {
    return balance1;
  }

  @Override
  public Money getBalance2() {
    return balance2;
  }

  @Override
  public Money getBalance3() {
    return balance3;
  }

  @Override
  public Money getBalance4() {
    return balance4;
  }

  @Override
  public Money getBalance5() {
    return balance5;
  }

  @Override
  public Money getBalance6() {
    return balance6;
  }

  @Override
  public String getCurrency() {
    return currency;
  }

  @Override
  @JsonIgnore(value = true)
  public String toString() {
    return CustomObjectMapper.toString(this);
  }

  @Override
  public String getStatus() {
    return status;
  }
}
