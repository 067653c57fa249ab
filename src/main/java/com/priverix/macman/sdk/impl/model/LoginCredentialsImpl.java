/*
 * Exposes a Credentials object's fields as getters so the mapper can write them as JSON, omitting
 * any that are null.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.CardholderDetails;
import com.priverix.macman.sdk.model.Credentials;

import java.io.IOException;

/**
 * Wrapper of Credentials that adds Jackson annotations
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class LoginCredentialsImpl {

  /**
   * Every getter reads through this reference when called, so values are fetched at serialisation
   * time rather than copied here.
   */
  private Credentials loginCredentials;

  public LoginCredentialsImpl(Credentials loginCredentials) {
    this.loginCredentials = loginCredentials;
  }

  public String getWebUsername() {
    return loginCredentials.getWebUsername();
  }

  public String getWebPassword() {
    return loginCredentials.getWebPassword();
  }
  
  public String getMemorableDate() {
    return loginCredentials.getMemorableDate();
  }

  public String getNewPasscode() {
    return loginCredentials.getNewPasscode();
  }
  
  /**
   * Returns the same text as toString. It is ignored for JSON because serialising it would invoke
   * the mapper on this object again and recurse.
   */
  @JsonIgnore(value = true)
  public String getJsonPayload() throws IOException {
    return toString();
  }
  
  public String getEncryptedMsisdn() {
    return loginCredentials.getEncryptedMsisdn();
  }

  public String getSSN() {
    return loginCredentials.getSSN();
  }

  /**
   * The cardholder details are returned as an object, so they appear as a nested value in the
   * payload.
   */
  public CardholderDetails getCardholderDetails() { 
    return loginCredentials.getCardHolderDetails();
  }

  public String getSecurityQuestion() {
    return loginCredentials.getSecurityQuestion();
  }

  public String getSecurityAnswer() {
    return loginCredentials.getSecurityAnswer();
  }

  @Override
  @JsonIgnore(value = true)
  public String toString() {
    return CustomObjectMapper.toString(this);
  }
}
