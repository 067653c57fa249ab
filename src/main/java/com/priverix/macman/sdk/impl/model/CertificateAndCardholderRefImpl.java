/*
 * Read-only pair of certificate and cardholder reference strings, with no setters and no
 * constructor arguments. toString renders both through CustomObjectMapper.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;

public final class CertificateAndCardholderRefImpl {

  private String certificate;
  private String cardholderRef;

  public String getCertificate() {
    return certificate;
  }

  public String getCardholderRef() {
    return cardholderRef;
  }

  @Override
  @JsonIgnore(value = true)
  public String toString() {
    return CustomObjectMapper.toString(this);
  }
}
