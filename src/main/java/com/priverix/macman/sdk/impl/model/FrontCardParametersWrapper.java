/*
 * Wraps CardParameters to emit a JSON payload with only the type and memorableDate keys, skipping
 * null values.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.CardParameters;

import java.io.IOException;

/**
 * Wrapper of card parameters that adds Jackson annotations
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class FrontCardParametersWrapper {

  private CardParameters cardParams;

  public FrontCardParametersWrapper(CardParameters cardParams) {
    this.cardParams = cardParams;
  }

  @JsonProperty("type")
  String getType() {
    return cardParams.getType().toString();
  }

  @JsonProperty("memorableDate")
  String getMemorableDate() {
    return cardParams.getMemorableDate();
  }
  
  /**
   * Ignored for JSON because serialising this getter would call the mapper on this object again
   * and recurse.
   */
  @JsonIgnore(value = true)
  public String getJsonPayload() throws IOException {
    return CustomObjectMapper.toString(this);
  }
}
