/*
 * Holds a certificate and a passcode for requests and saves them with Java serialization to a
 * private file named by PPSHEADERS_FILENAME. The public constructor saves at once,
 * loadFromCertFile restores the object, and resetToFactorySettings deletes the file. Only the
 * certificate survives a round trip, because the passcode is transient.
 */
package com.priverix.macman.sdk.impl.http;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PPSHeaders implements Serializable, IHttpHeader
{
	private static final long serialVersionUID = 7707892155370546536L;
	
	private String certificate;
	/**
	 * Transient, so a loaded instance has a null passcode, and haveValidPasscode returns false
	 * until setPasscode is called again.
	 */
	transient private String passcode;
	final public static String PPSHEADERS_FILENAME = "cert";

	/**
	 * Leaves every field null and writes nothing; subclasses set their own fields and call
	 * writeSerialisationObject themselves.
	 */
	protected PPSHeaders() { }
	
	public PPSHeaders(Context context, String certificate, String passcode)
	{
		setCertificate(certificate);
		setPasscode(passcode);
		writeSerialisationObject(context);
	}

	protected void writeSerialisationObject(Context context) {
		FileOutputStream outputStream = null;
		try {
			// MODE_PRIVATE replaces any existing file, so the last writer of this name wins,
			// subclasses included. Errors are logged, not thrown.
			outputStream = context.openFileOutput(PPSHEADERS_FILENAME, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(outputStream);
			oos.writeObject(this);
		}
		catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			IOUtils.closeQuietly(outputStream);
		}
	}
	
	
	public boolean isValid() {
		if(getCertificate() == null || getCertificate().length() == 0)
			return false;
		return true;
	}

	public String getCertificate() {
		return certificate;
	}
	
	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	@Override
	public String getPasscode() {
		return this.passcode;
	}

	@Override
	public void setPasscode(String passcode) {
		this.passcode = passcode;
		
	}
	
	@Override
	public boolean haveValidPasscode() {
		if (this.passcode == null)
			return false;
		return true;
	}

	
	public static void resetToFactorySettings(Context context) 
	{	
		context.deleteFile(PPSHeaders.PPSHEADERS_FILENAME);
	}

	public static PPSHeaders loadFromCertFile(Context context)
	{
		PPSHeaders object = null;
		FileInputStream inputStream = null;
		try
		{
			inputStream = context.openFileInput(PPSHEADERS_FILENAME);
			object = (PPSHeaders)new ObjectInputStream(inputStream).readObject();

	    	// A null or empty certificate fails isValid and is treated like a corrupt file: it is
	    	// logged, the file is deleted and null is returned.
	    	if (object != null && !object.isValid())
	    	{
	    		throw new InvalidObjectException("cert invalid");
	    	}
	    	
		}
		catch (Exception e)
		{
			object = null;
			if (!(e instanceof FileNotFoundException)) {
				Crashlytics.logException(e);
			}
    		context.deleteFile(PPSHEADERS_FILENAME);
		}
		finally
		{
			IOUtils.closeQuietly(inputStream);
		}
		return object;
	}

	
	@Override
	public String getMsisdn() {
		return null;
	}

	@Override
	public boolean hasMsisdn() {
		return false;
	}
		

}
