/*
 * Collection of Notification settings, readable as a list, by index or by count.
 */
package com.priverix.macman.sdk.model;

import java.util.List;

public interface NotificationSettings {
	public List<Notification> getNotificationSettings();
	public Notification getNotificationAt(int index);
	public int getNumberNotificationSettings();
}
