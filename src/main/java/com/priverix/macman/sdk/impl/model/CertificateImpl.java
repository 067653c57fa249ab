/*
 * Holds a single certificate string with no setter, read through its getter and rendered by
 * CustomObjectMapper in toString.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;

public final class CertificateImpl {

  private String certificate;

  public String getCertificate() {
    return certificate;
  }

  @Override
  @JsonIgnore(value = true)
  public String toString() {
    return CustomObjectMapper.toString(this);
  }
}
