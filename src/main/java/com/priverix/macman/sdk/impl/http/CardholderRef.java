/*
 * Keeps one string reference and saves it with Java serialization to a private app file named by
 * CARDHOLDER_REF_FILENAME. Each construction overwrites that file. loadFromFile reads it back, and
 * returns null and deletes the file when the file is missing, unreadable or holds a null
 * reference.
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

public class CardholderRef implements Serializable, ICardholderRef
{

	private String cardholderRef;
	final public static String CARDHOLDER_REF_FILENAME = "cardholderRef";
	
	public CardholderRef(Context context, String cardholderRef) 
	{
		setCardholderRef(cardholderRef);
		// Runs after the setter so the serialized object carries the new value. Write failures are
		// only logged, so the constructor never throws for I/O.
		writeSerialisationObject(context);
	}
	
	final private void writeSerialisationObject(Context context)
	{
		FileOutputStream outputStream = null;
		try {
			outputStream = context.openFileOutput(CARDHOLDER_REF_FILENAME, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(outputStream);
			oos.writeObject(this);
		}
		catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			IOUtils.closeQuietly(outputStream);
		}
	}

	@Override
	public boolean isValid() {
		if(getCardholderRef() == null)
			return false;
		return true;
	}

	@Override
	public String getCardholderRef() {
		return cardholderRef;
	}

	@Override
	public void setCardholderRef(String cardholderRef) {
		this.cardholderRef = cardholderRef;
	}
	
	public static CardholderRef loadFromFile(Context context)
	{
		CardholderRef object = null;
		FileInputStream inputStream = null;
		try
		{
			inputStream = context.openFileInput(CARDHOLDER_REF_FILENAME);
			// A missing file raises FileNotFoundException, which is not logged but still reaches
			// the delete below. A stored null reference is turned into an exception so that it
			// takes the same cleanup path.
			object = (CardholderRef)new ObjectInputStream(inputStream).readObject();
			if (object != null && !object.isValid())
	    		throw new InvalidObjectException("cardholderRef invalid");
		}
		catch (Exception e)
		{
			object = null;
			if (!(e instanceof FileNotFoundException)) {
				Crashlytics.logException(e);
			}
    		context.deleteFile(CARDHOLDER_REF_FILENAME);
		}
		finally
		{
			IOUtils.closeQuietly(inputStream);
		}
		return object;
	}
}
