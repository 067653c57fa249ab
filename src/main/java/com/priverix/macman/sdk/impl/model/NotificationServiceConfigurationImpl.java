/*
 * Holds an application key, secret and tag as strings, readable through getters and
 * Java-serialisable.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.NotificationServiceConfiguration;

import java.io.Serializable;

public class NotificationServiceConfigurationImpl implements NotificationServiceConfiguration, Serializable {

  /**
   * A fixed serialVersionUID keeps previously serialised instances readable as long as the fields
   * stay compatible.
   */
  private static final long serialVersionUID = 4106330391989434053L;
  private String uaApplicationKey;
  private String uaApplicationSecret;
  private String uaTag;

  @Override
  public String getuaApplicationKey() {
    return uaApplicationKey;
  }

  @Override
  public String getuaApplicationSecret() {
    return uaApplicationSecret;
  }

  @Override
  public String getuaTag() {
    return uaTag;
  }

  @Override
  @JsonIgnore(value = true)
  public String toString() {
    return CustomObjectMapper.toString(this);
  }
}
