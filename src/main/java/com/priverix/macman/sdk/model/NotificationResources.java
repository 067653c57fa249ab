/*
 * Holds six integer resource identifiers, named for a notification layout, its drawables and its
 * icon, message and subject views. Every field has both a getter and a setter, so values can be
 * filled in or changed after construction.
 */
package com.priverix.macman.sdk.model;

import java.io.Serializable;

public final class NotificationResources implements Serializable {

	/**
	 * A fixed version id lets serialized instances be read back as long as the fields stay
	 * compatible; change it only when the field set changes incompatibly.
	 */
	private static final long serialVersionUID = -8244772550718288117L;

	private int notificationLayoutId;
	private int layoutIconDrawableId;
	private int statusBarDrawableIconId;
	private int layoutIconId;
	private int layoutMessageId;
	private int layoutSubjectId;

	/**
	 * All six arguments are positional ints, so swapping two of them still compiles; keep this
	 * order when calling.
	 */
	public NotificationResources(int notificationLayoutId, int layoutIconDrawableId, int statusBarDrawableIconId, int layoutIconId, int layoutMessageId, int layoutSubjectId) {
		super();
		this.notificationLayoutId = notificationLayoutId;
		this.layoutIconDrawableId = layoutIconDrawableId;
		this.statusBarDrawableIconId = statusBarDrawableIconId;
		this.layoutIconId = layoutIconId;
		this.layoutMessageId = layoutMessageId;
		this.layoutSubjectId = layoutSubjectId;
	}
	
	/**
	 * Delegates with zero for all six ids, leaving each one to be assigned through its setter.
	 */
	public NotificationResources() {
		this(0,0,0,0,0,0);
	}

	public void setNotificationLayoutId(int notificationLayoutId) {
		this.notificationLayoutId = notificationLayoutId;
	}
	
	public void setLayoutIconDrawableId(int layoutIconDrawableId) {
		this.layoutIconDrawableId = layoutIconDrawableId;
	}

	public void setStatusBarDrawableIconId(int statusBarDrawableIconId) {
		this.statusBarDrawableIconId = statusBarDrawableIconId;
	}

	public void setLayoutIconId(int layoutIconId) {
		this.layoutIconId = layoutIconId;
	}

	public void setLayoutMessageId(int layoutMessageId) {
		this.layoutMessageId = layoutMessageId;
	}
	
	public void setLayoutSubjectId(int layoutSubjectId) {
		this.layoutSubjectId = layoutSubjectId;
	}
	
	public int getNotificationLayoutId() {
		return notificationLayoutId;
	}

	public int getLayoutIconDrawableId() {
		return layoutIconDrawableId;
	}

	public int getStatusBarDrawableIconId() {
		return statusBarDrawableIconId;
	}

	public int getLayoutIconId() {
		return layoutIconId;
	}

	public int getLayoutMessageId() {
		return layoutMessageId;
	}
	
	public int getLayoutSubjectId() {
		return layoutSubjectId;
	}
}
