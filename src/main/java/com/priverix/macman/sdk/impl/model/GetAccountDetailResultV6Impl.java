/*
 * Result wrapping the list of account containers, each holding account details, cards and product
 * balances, returned as stored.
 */
package com.priverix.macman.sdk.impl.model;

import com.priverix.macman.sdk.model.interfaces.GetAccountDetailResultV6;

import java.util.List;

public class GetAccountDetailResultV6Impl implements GetAccountDetailResultV6 {

  private List<AccountInfoContainerV6Impl> accounts;

  @Override
  public List<AccountInfoContainerV6Impl> getAccounts() {
    return accounts;
  }
}
