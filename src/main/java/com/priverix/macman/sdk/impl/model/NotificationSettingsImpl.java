/*
 * List of notification settings read from the notificationSettings key, with access by count, by
 * index and as a whole list.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.Notification;
import com.priverix.macman.sdk.model.NotificationSettings;

import java.util.List;

public final class NotificationSettingsImpl implements NotificationSettings {

  /**
   * Every getter is ignored for JSON, so this annotated field is the only route to the
   * notificationSettings key.
   */
  @JsonProperty("notificationSettings")
  private List<Notification> notifications;

  /**
   * Private with no arguments, so no outside caller can create one, and the list starts null.
   */
  private NotificationSettingsImpl() {
  }

  @Override
  @JsonIgnore(value = true)
  public int getNumberNotificationSettings() {
    return notifications.size();
  }

  @Override
  @JsonIgnore(value = true)
  public Notification getNotificationAt(int index) {
    return notifications.get(index);
  }

  @Override
  @JsonIgnore(value = true)
  public List<Notification> getNotificationSettings() {
    return notifications;
  }

  @Override
  @JsonIgnore(value = true)
  public String toString() {
    return CustomObjectMapper.toString(this);
  }
}
