/*
 * Outcome of a card payment: transaction reference and status, issuer and callback URLs, a
 * secure-code message and an id, all as strings.
 */
package com.priverix.macman.sdk.model;

public interface CardPaymentResult {

    String getTxnRef();

    String getTransactionStatus();

    String getIssuerUrl();

    String getSecureCodeMsg();

    String getPspTxnId();

    String getCallBackUrl();
}
