package com.priverix.macman.sdk.impl.error;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.impl.http.IOUtils;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;

import java.io.InputStream;

/**
 * Parses the ERROR DATA if it has any and returns a new SERVER ERROR with that data
 * 
 */
public class ServerErrorImpl extends ServerError {

	private int statusCode;
	private String chopinMessage;	private String chopinResultCode;
	
	private ServerErrorImpl(){}
	
	private ServerErrorImpl(int statusCode) {
		setStatusCode(statusCode);
	}
	
	private void setStatusCode(int statusCode) {this.statusCode = statusCode;	}
	private void setChopinResultCode(String chopinResultCode) {this.chopinResultCode = chopinResultCode;}
	private void setChopinErrorDetail(String chopinErrorDetail) {this.chopinErrorDetail = chopinErrorDetail;}
	private void setChopinMessage(String chopinMessage) {	this.chopinMessage = chopinMessage;}
	@JsonIgnore(true)
	@Override
	public int getStatusCode() {
		return statusCode;
	}
	
	private String chopinErrorDetail;
	

	

	/**
	 * Never throws. It always returns an error carrying statusCode and always closes the stream.
	 * The payload fields stay null if the body is missing, empty or unparseable.
	 */
	public static AppClientError createServerError(int statusCode,
			InputStream inputStream) {
		// parse the error data stream if it exists
		// any errors in the data parsing or if not data, still transfer the status code
		
		final ServerErrorImpl appClientError = new ServerErrorImpl(statusCode);
		
		try {
			CustomObjectMapper mapper = new CustomObjectMapper();
			ServerFromError errorDoc = mapper.readValue(inputStream, ServerFromError.class);
			// if we have error detail from the server then add it to the appclient error
			if(errorDoc!=null && errorDoc.error!=null){
				appClientError.setChopinMessage(errorDoc.error.chopinMessage);
				appClientError.setChopinErrorDetail(errorDoc.error.chopinErrorDetail);
				appClientError.setChopinResultCode(errorDoc.error.chopinResultCode);
			}
		} catch (Exception e) {
			// Catching every exception means a bad body cannot lose the status code. It is only
			// logged.
			Crashlytics.logException(e);
			// dont throw; just log it
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		
		
		return appClientError;
	}

	@Override
	public String getServerErrorDetail() {
		return chopinErrorDetail;
	}

	@Override
	public String getServerMessage() {
		return chopinMessage;
	}

	@Override
	public String getServerResultCode() {
		return chopinResultCode;
	}
	

	@Override
	@JsonIgnore(true)
	public TYPE getType() {
		return TYPE.SERVER;
	}
	
	@Override
	@JsonIgnore(true)
	public String toString(){
		// The status code is kept out of the JSON, so it is printed here first.
		return "ServerError statuscode "+Integer.toString(this.statusCode)+"\nPayload="+CustomObjectMapper.toString(this);
	}

}
