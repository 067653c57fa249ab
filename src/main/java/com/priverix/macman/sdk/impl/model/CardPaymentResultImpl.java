/*
 * Outcome of a card payment, carrying issuer and callback URLs, the pspTxnId and txnRef
 * identifiers, a secure-code message and a transaction status.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.CardPaymentResult;

public final class CardPaymentResultImpl implements CardPaymentResult {

  /**
   * is3DSecureRequired reads only whether this field is null.
   */
  private String issuerUrl;
  private String pspTxnId;
  private String secureCodeMsg;
  private String txnRef;
  private String callBackUrl;
  private String transactionStatus;
  
  @Override
  public String getCallBackUrl() {
    return callBackUrl;
  }

  @Override
  public String getIssuerUrl() {
    return issuerUrl;
  }
  
  @Override
  public String getPspTxnId() {
    return pspTxnId;
  }
  
  @Override
  public String getSecureCodeMsg() {
    return secureCodeMsg;
  }

  @Override
  public String getTxnRef() {
    return txnRef;
  }

  @Override
  public String getTransactionStatus() {
    return transactionStatus;
  }
  
  // Also provide this method to identify whether a 3D secure payment is required.
  @JsonIgnore(value = true)
  public boolean is3DSecureRequired() {
    // Returns false only when issuerUrl is null, and true for any other value. It is ignored for
    // JSON so it adds no key to the output.
    if (issuerUrl == null)
      return false;
    return true;
  }

  @Override
  @JsonIgnore(value = true)
  public String toString() {
    return CustomObjectMapper.toString(this);
  }
}
