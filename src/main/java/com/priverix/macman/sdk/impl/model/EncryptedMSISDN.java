/*
 * Plain holder for one encrypted MSISDN string, with a matching setter and getter.
 */
package com.priverix.macman.sdk.impl.model;

public class EncryptedMSISDN {
  
  private String encryptedMsisdn;

  public void setEncryptedMsisdn(String encryptedMsisdn) {
    this.encryptedMsisdn = encryptedMsisdn;
  }

  public String getEncryptedMsisdn() {
    return encryptedMsisdn;
  }
}
