/*
 * Builds and caches PKIX path-validation settings for two trust sources: the device CA store and a
 * BKS store loaded from a packaged raw resource. getInstance creates one shared instance and loads
 * both stores at that point. getTrustRoot validates a chain against either source and returns the
 * anchoring certificate. getTrustStore builds a fresh KeyStore on every call, which
 * PublicKeyManager uses for its trust managers.
 */
package com.priverix.macman.sdk.impl.http;

import android.app.Application;

import com.priverix.macman.sdk.impl.AppClient;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Holds the trust stores and the certificate path validator.
 * A single shared instance is created through {@link #getInstance(Application)}.
 */
public class SystemKeyStore {
	/**
	 * Created lazily in getInstance. The synchronization there keeps concurrent first calls from
	 * building two instances.
	 */
	private static SystemKeyStore systemKeyStore = null;
	
    private final PKIXParameters parameters;
    private final PKIXParameters parametersBKS;
    private final CertificateFactory certificateFactory;
    private final CertPathValidator validator;

    /**
     * Get the instance of SystemKeyStore
     * @return SystemKeyStore
     * @throws CertificateException 
     */
    public synchronized static SystemKeyStore getInstance(Application application) throws CertificateException {
        if (systemKeyStore == null) {
            systemKeyStore = new SystemKeyStore(application);
        }
        return systemKeyStore;
    }

    private SystemKeyStore(Application application) throws CertificateException {
        // Both stores are loaded here, so a failure reading the packaged resource surfaces on the
        // first getInstance call as an AssertionError.
        parameters = getPkixParameters(application, true);
        parametersBKS = getPkixParameters(application, false);
        certificateFactory = CertificateFactory.getInstance("X.509");
        try {
            validator = CertPathValidator.getInstance("PKIX");
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
    }

    public X509Certificate getTrustRoot(X509Certificate[] certificates, boolean useDeviceStore) throws CertificateException {
        try {
            // The list keeps the array order, so the chain must run from the server certificate
            // toward the root.
            CertPath certPath = certificateFactory.generateCertPath(Arrays.asList(certificates));
            // The same validator serves both stores; only the parameter set changes with
            // useDeviceStore.
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator.validate(certPath, useDeviceStore ? parameters : parametersBKS);
            if (result == null) {
            	throw new CertificateException("PKIXCertPathValidatorResult: result is null");
            }
            return result.getTrustAnchor().getTrustedCert();
        } catch (CertPathValidatorException | InvalidAlgorithmParameterException e) {
            throw new CertificateException(e);
        }
    }

    private PKIXParameters getPkixParameters(Application application, boolean useDeviceStore){
        try {
            KeyStore ksTrust = getTrustStore(application,  useDeviceStore);
            PKIXParameters params = new PKIXParameters(ksTrust);
            // Revocation checking is turned off, so validation does not consult CRLs or OCSP.
            params.setRevocationEnabled(false);
            return params;
        } catch (InvalidAlgorithmParameterException | KeyStoreException e) {
            throw new AssertionError(e);
        }
    }

    public KeyStore getTrustStore(Application application, boolean useDeviceStore){
        try {
            KeyStore ksTrust;
            if (useDeviceStore)
            {
	            // The device store needs no stream or password, hence load(null, null).
	            ksTrust = KeyStore.getInstance("AndroidCAStore");
	            ksTrust.load(null, null);
            }
            else
            {
            	// The resource id comes from AppClient, so the host app decides which packaged
            	// roots are used.
            	InputStream in = application.getResources().openRawResource(AppClient.instance().getPackagedCertificatesResource());
                ksTrust = KeyStore.getInstance("BKS");
                ksTrust.load(in, "testing".toCharArray ());
            }
            return ksTrust;
        } catch (NoSuchAlgorithmException | KeyStoreException
                | CertificateException | IOException e) {
            // Checked failures become AssertionError, an Error that catch blocks for Exception do
            // not intercept.
            throw new AssertionError(e);
        }
    }

}
