/*
 * Builds the JSON body for a set of notification settings: the constructor wraps each Notification
 * from NotificationSettings in a NotificationWrapper, and Jackson writes the list under the key
 * notifications.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.Notification;
import com.priverix.macman.sdk.model.NotificationSettings;

import java.util.ArrayList;
import java.util.List;

public class Notifications {
    @JsonProperty("notifications")
    private List<NotificationWrapper> notifications = new ArrayList<NotificationWrapper>();
    
    @JsonIgnore(true)
    public Notifications(final NotificationSettings settings){
    	List<Notification> notisList = settings.getNotificationSettings();
    	// The wrapped list keeps the order returned by getNotificationSettings.
    	for(Notification noti : notisList){
    		this.notifications.add(new NotificationWrapper(noti));
    	}
    }
    
    @Override
    @JsonIgnore(true)
    public String toString() {
        return CustomObjectMapper.toString(this);
    }
}
