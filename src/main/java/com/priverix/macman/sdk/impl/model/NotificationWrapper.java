/*
 * Copies the code, status and threshold value out of a Notification into a Jackson-annotated
 * holder, so those three values serialize under fixed JSON names; toString renders the same JSON
 * through CustomObjectMapper.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.Money;
import com.priverix.macman.sdk.model.Notification;

public class NotificationWrapper {   

    @JsonProperty("code")
    private String code;

    @JsonProperty("status")
    private String status;
    
    @JsonProperty("thresholdValue")
    private Money thresholdValue;

    /**
     * Reads the three getters once, when the wrapper is built; a null argument throws
     * NullPointerException.
     */
    @JsonIgnore
    public NotificationWrapper(Notification noti){
    	this.code = noti.getCode();
    	this.status = noti.getStatus();
    	this.thresholdValue = noti.getThresholdValue();
    }
	
    @Override
    @JsonIgnore(true)
    public String toString() {
        return CustomObjectMapper.toString(this);
    }
}
