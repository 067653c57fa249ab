/*
 * Read-only result holding a list of accounts, each carrying its own card information. getAccounts
 * returns the stored list itself, and toString renders the object through CustomObjectMapper.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.AccountDetailV4Result;

import java.util.List;

public final class AccountDetailV4ResultImpl implements AccountDetailV4Result {
  
  private List<AccountImpl> accounts;

  @Override
  @JsonIgnore(value = true)
  public String toString() {
    return CustomObjectMapper.toString(this);
  }

  @Override
  public List<AccountImpl> getAccounts() {
    return accounts;
  }

}
