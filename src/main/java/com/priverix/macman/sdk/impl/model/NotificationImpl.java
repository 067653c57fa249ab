/*
 * A notification setting with a code, a description, a status and an optional threshold amount.
 * The status, the threshold flag and the threshold value can be changed after reading.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.Money;
import com.priverix.macman.sdk.model.Notification;

public final class NotificationImpl implements Notification {
  /**
   * Private, so no code outside this class can construct one directly.
   */
  private NotificationImpl() {
  }

  private String code;
  @JsonProperty("description")
  private String description;

  private String status;
  /**
   * A primitive boolean, so it reads false when never set.
   */
  private boolean thresholdRequired;
  private Money thresholdValue;

  @Override
  public String getCode() {
    return code;
  }

  @Override
  @JsonIgnore
  public String getDescription() {
    return description;
  }

  @Override
  public String getStatus() {
    return status;
  }

  /**
   * Setters replace the stored value directly, and toString then reflects the change through
   * CustomObjectMapper.
   */
  @Override
  public void setStatus(String status) {
    this.status = status;
  }

  @Override
  public boolean getThresholdRequired() {
    return thresholdRequired;
  }

  @Override
  public void setThresholdRequired(boolean thresholdRequired) {
    this.thresholdRequired = thresholdRequired;
  }

  @Override
  public Money getThresholdValue() {
    return thresholdValue;
  }

  @Override
  public void setThresholdValue(Money money) {
    this.thresholdValue = money;
  }

  @Override
  @JsonIgnore(value = true)
  public String toString() {
    return CustomObjectMapper.toString(this);
  }
}
