/*
 * Holds an account name and number, read from JSON keys whose names differ from the Java fields.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.priverix.macman.sdk.model.interfaces.AccountInfoExtendedV6;

public class AccountInfoExtendedV6Impl implements AccountInfoExtendedV6 {

  /**
   * Filled from productClassLongDesc, so getAccountName returns that long description.
   */
  @JsonProperty(value = "productClassLongDesc")
  private String accountName;
  /**
   * Filled from the key accountNo.
   */
  @JsonProperty(value = "accountNo")
  private String accountNumber;

  @Override
  public String getAccountName() {
    return accountName;
  }

  @Override
  public String getAccountNumber() {
    return accountNumber;
  }

}
