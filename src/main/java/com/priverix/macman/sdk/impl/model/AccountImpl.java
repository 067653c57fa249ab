/*
 * Account that exposes only its list of card records, returned as stored and null when never set.
 */
package com.priverix.macman.sdk.impl.model;

import com.priverix.macman.sdk.model.Account;

import java.util.List;

public class AccountImpl implements Account {

  private List<CardInfoImpl> cardInfo;

  @Override
  public List<CardInfoImpl> getCardInfo() {
    return cardInfo;
  }

}
