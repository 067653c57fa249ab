/*
 * Loads the SystemKeyStore off the main thread and passes it to the success handler on completion.
 * A CertificateException is reported to the error handler from the background thread and leaves
 * the result null, so only the error handler runs for that failure.
 */
package com.priverix.macman.sdk.impl.tasks;

import android.app.Application;
import android.os.AsyncTask;

import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.impl.error.SystemErrorImpl;
import com.priverix.macman.sdk.impl.http.SystemKeyStore;

import java.security.cert.CertificateException;

public class SystemKeyStoreInitTask extends AsyncTask<Void, Void, SystemKeyStore>
{
	public interface SystemKeyStoreSuccessHandler 
	{
		public void onSuccess(SystemKeyStore systemKeyStore);
	}
    
    final private Application application;
    final SystemKeyStoreSuccessHandler successHandler;
    final AppClientErrorHandler errorHandler;
    
	public SystemKeyStoreInitTask(Application application, 
                                   SystemKeyStoreSuccessHandler successHandler, 
                                   AppClientErrorHandler errorHandler)
	{
        this.application = application;
		this.successHandler = successHandler;
		this.errorHandler = errorHandler;
	}

	@Override
	protected SystemKeyStore doInBackground(Void... nothing)
	{
		SystemKeyStore store = null;
		
		try
		{
		    // Only CertificateException is caught here; any other exception from getInstance
		    // propagates out of doInBackground.
		    store = SystemKeyStore.getInstance(application);
		}
		catch (CertificateException e)
		{
		    // This call happens on the background thread, not in onPostExecute.
		    errorHandler.onAppClientError(new SystemErrorImpl(e));
		}
		return store;
	}
	
    @Override
    protected void onPostExecute(SystemKeyStore store)
    {
    	// A failure has already reached the error handler, so onSuccess runs only with a store.
    	if (!isCancelled() && store != null)
    		successHandler.onSuccess(store);
    }
}
