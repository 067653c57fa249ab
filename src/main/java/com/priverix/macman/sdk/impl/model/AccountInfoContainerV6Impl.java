/*
 * Groups one account's extended details with its card records and product balances, each returned
 * as stored.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.priverix.macman.sdk.model.interfaces.AccountInfoContainerV6;

import java.util.List;

public class AccountInfoContainerV6Impl implements AccountInfoContainerV6 {

  /**
   * The JSON key accountInfoExtendedV6 fills this field, so the getter name does not have to match
   * the key used on the wire.
   */
  @JsonProperty("accountInfoExtendedV6")
  private AccountInfoExtendedV6Impl accountInfo;
  private List<CardInfoExtendedV2Impl> cardInfo;
  private List<BalanceImpl> productBalances;

  @Override
  public AccountInfoExtendedV6Impl getAccountInfo() {
    return accountInfo; 
  }

  @Override
  public List<CardInfoExtendedV2Impl> getCardInfo() {
    return cardInfo;
  }

  @Override
  public List<BalanceImpl> getProductBalances() {
    return productBalances;
  }
}
