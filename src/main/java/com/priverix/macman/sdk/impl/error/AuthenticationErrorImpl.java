/*
 * Authentication failure value holding an HTTP status code and an optional message. Every
 * constructor is private, so instances come only from the two static factories. Each returns the
 * AppClientError base type, and getType reports AUTHENTICATION.
 */
package com.priverix.macman.sdk.impl.error;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.AuthenticationError;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;

@SuppressWarnings("ucd")
public class AuthenticationErrorImpl extends AuthenticationError {
	
	private String message;
	private int statusCode;
	
	/**
	 * This constructor leaves statusCode at 0 and message null.
	 */
	private AuthenticationErrorImpl(){}
	
	private AuthenticationErrorImpl (int statusCode) {
		setStatusCode(statusCode);
	}
	
	private AuthenticationErrorImpl (int statusCode, String message) {
		this(statusCode);
		setMessage(message);
	}
	
	private void setMessage(String message) {
		this.message = message;
	}
	
	private void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	@JsonIgnore(true)
	@Override
	public int getStatusCode() {
		return statusCode;
	}
	
	public String getMessage() {
		return message;
	}
	
	/**
	 * The message stays null with this overload.
	 */
	public static AppClientError createAuthenticationError(int statusCode) {
		return new AuthenticationErrorImpl(statusCode);
	}
	
	public static AppClientError createAuthenticationError(int statusCode, String message) {
		return new AuthenticationErrorImpl(statusCode, message);
	}
	
	@Override
	@JsonIgnore(true)
	public TYPE getType() {
		return TYPE.AUTHENTICATION;
	}
	
	@Override
	@JsonIgnore(true)
	public String toString() {
		// For status 401 the first line reads "AuthenticationError statuscode 401", and the
		// mapper's rendering of this object follows on the next line.
		return "AuthenticationError statuscode "+Integer.toString(this.statusCode)+"\nmessage="+CustomObjectMapper.toString(this);
	}
	
}
