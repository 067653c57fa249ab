/*
 * A notification setting: read-only code and description, a writable status, and a threshold made
 * of a required flag plus a Money value.
 */
package com.priverix.macman.sdk.model;

public interface Notification {
	public String getCode();
	public String getDescription();
	public boolean getThresholdRequired();
	public Money getThresholdValue();
	public String getStatus();
	public void setStatus(String status);
	public void setThresholdRequired(boolean required);
	public void setThresholdValue(Money value);
}
