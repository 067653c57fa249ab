/*
 * Copies a CardDetails into a holder for amount and fee, plus either a saved-card nickname or full
 * card data.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.CardDetails;
import com.priverix.macman.sdk.model.Money;
import com.priverix.macman.sdk.model.PaymentCard;

public final class CardDetailsImpl {

  private Money amount;
  private Money fee;
  private PaymentCard cardDetails;
  private String nickname;

  /**
   * Amount and fee are copied in both cases. For an existing card only the nickname is kept and
   * cardDetails stays null. For a new card a PaymentCard is built from the input and nickname is
   * set to null, so at most one of the two is filled. For example, isExisting true with nickname X
   * gives nickname X and no card data.
   */
  public CardDetailsImpl(CardDetails cardDetails) {
    setAmount(cardDetails.getAmount());
    setFee(cardDetails.getFee());
    if (cardDetails.isExisting())
      setNickname(cardDetails.getNickname());
    else {
      setCardDetails(new PaymentCard(cardDetails));
      nickname = null;
    }
  }

  public Money getAmount() {
    return amount;
  }

  public Money getFee() {
    return fee;
  }

  public PaymentCard getCardDetails() {
    return cardDetails;
  }

  public void setAmount(Money amount) {
    this.amount = amount;
  }

  public void setFee(Money fee) {
    this.fee = fee;
  }

  public void setCardDetails(PaymentCard cardDetails) {
    this.cardDetails = cardDetails;
  }

  public String getNickname() {
    return nickname;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  @Override
  @JsonIgnore(value = true)
  public String toString() {
    return CustomObjectMapper.toString(this);
  }

}
