/*
 * Pairs an upgrade type with the URL returned by getUpgradeUrl.
 */
package com.priverix.macman.sdk.model;

public interface UpgradeSetting {
	public String getType();
	public String getUpgradeUrl();

}
