/*
 * Pairs an image string with a token, and leaves null fields out of JSON output.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.CardImage;

/**
 * Concrete instantiation of {@link CardImage} interface.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class CardImageImpl implements CardImage {

  private String image;
  private String token;

  /**
   * The package-private no-argument constructor leaves both fields null, so such an instance
   * serialises with neither key.
   */
  CardImageImpl() {

  }

  /**
   * Stores both values as given. There are no setters, so they stay fixed afterwards.
   */
  public CardImageImpl(String image, String token) {
    this.image = image;
    this.token = token;
  }

  @Override
  public String getImage() {
    return image;
  }

  @Override
  public String getToken() {
    return token;
  }

  @Override
  @JsonIgnore(value = true)
  public String toString() {
    return CustomObjectMapper.toString(this);
  }
}
