/*
 * A PIN-reveal address, expiry and token with getters only. A mapper fills them, and an instance
 * made with new keeps them null.
 */
package com.priverix.macman.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;

import java.util.Date;

/**
 * Where and until when a card's PIN can be revealed, with the one-time token to present there.
 */
public class CardPinUri {

    private String uri;
    private Date expiryDate;
    private String token;

    public String getUri() {
        return uri;
    }

    /**
     * Returns the held Date itself, so changing it changes this object.
     */
    public Date getExpiryDate() {
        return expiryDate;
    }

    public String getToken() {
        return token;
    }

    @Override
    @JsonIgnore(value = true)
    public String toString() {
        return CustomObjectMapper.toString(this);
    }
}
