/*
 * A cardPan and status pair used in the V6 account container, exposed read-only through getters.
 */
package com.priverix.macman.sdk.impl.model;

import com.priverix.macman.sdk.model.interfaces.CardInfoExtendedV2;

public class CardInfoExtendedV2Impl implements CardInfoExtendedV2 {

  private String cardPan;
  private String status;

  @Override
  public String getCardPan() {
    return cardPan;
  }

  @Override
  public String getStatus() {
    return status;
  }

}
