/*
 * Carries an upgrade type and an upgrade URL as a read-only value with no setters; toString
 * renders both fields as JSON through CustomObjectMapper.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.UpgradeSetting;

public class UpgradeSettingImpl implements UpgradeSetting {

    private String type;
	private String upgradeUrl;
	
	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getUpgradeUrl() {
		return upgradeUrl;
	}
	
    @Override
    @JsonIgnore(true)
    public String toString() {
        return CustomObjectMapper.toString(this);
    }

}
