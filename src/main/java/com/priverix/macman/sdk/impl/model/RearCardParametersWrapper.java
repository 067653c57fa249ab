/*
 * Holds a single token and turns it into a JSON object with one token property.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class RearCardParametersWrapper {
    @JsonProperty("token")
    String token;

    @JsonIgnore(true)
    public RearCardParametersWrapper(final String token) {
        this.token = token;
    }

    @JsonProperty("token")
    String getToken(){ return token;}

    /**
     * Uses a fresh plain ObjectMapper rather than CustomObjectMapper, and any IOException from
     * Jackson reaches the caller.
     */
    @JsonIgnore(true)
    public String getJsonPayload() throws IOException {
        return new ObjectMapper().writeValueAsString(this);
    }
}
