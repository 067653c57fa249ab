/*
 * Exposes selected fields of a Credentials object as getters, so the registration payload can be
 * serialized to JSON. Each getter reads the wrapped credentials at call time, so changes made to
 * that object before serializing show up in the output. The class-level NON_NULL rule drops any
 * property whose value is null, and getJsonPayload returns the same JSON as toString.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.Credentials;

import java.io.IOException;

@JsonInclude(JsonInclude.Include.NON_NULL)
public final class RegisterCredentialsImpl {
    
	private Credentials loginCredentials;
	
    public RegisterCredentialsImpl(final Credentials credentials) {
        this.loginCredentials = credentials;
    }

    public String getWebUsername() {
        return this.loginCredentials.getWebUsername();
    }

    public String getWebPassword() {
        return this.loginCredentials.getWebPassword();
    }

    public String getMemorableDate() {
        return this.loginCredentials.getMemorableDate();
    }

    public String getNewPasscode() {
        return this.loginCredentials.getNewPasscode();
    }

    /**
     * Excluded from serialization because it calls toString, which serializes this object; without
     * the annotation Jackson would treat it as a jsonPayload property and call itself again.
     */
    @JsonIgnore(true)
    public String getJsonPayload() throws IOException {
        return this.toString();
    }

    public String getSecurityQuestion() {
        return this.loginCredentials.getSecurityQuestion();
    }

    public String getSecurityAnswer() {
        return this.loginCredentials.getSecurityAnswer();
    }

    public String getEmail() {
        return this.loginCredentials.getEmail();
    }

    public String getDob() {
        return this.loginCredentials.getDob();
    }

    public String getCardPan() {
        return this.loginCredentials.getCardPan();
    }

    @Override
    @JsonIgnore(true)
    public String toString() {
        return CustomObjectMapper.toString(this);
    }
}
