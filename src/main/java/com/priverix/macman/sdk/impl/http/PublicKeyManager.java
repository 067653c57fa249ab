/*
 * Checks a server certificate chain in two stages: standard X509 trust-manager validation, then a
 * pin on the SHA-1 of the trust anchor that PKIX path validation finds. It tries the device CA
 * store first. On any exception it repeats both stages against the packaged BKS store from
 * SystemKeyStore. Client certificates are always refused.
 */
package com.priverix.macman.sdk.impl.http;

import android.app.Application;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A {@link X509TrustManager} implementation which
 * validates the server chain and then pins the SHA-1 hash of its
 * trust anchor against {@link #CERT_HASHES}.
 */
class PublicKeyManager implements X509TrustManager {

	private static final String CIVICA_SELF_SIGNED = "0C57E04D79AA35D2254DD13445504776C61A8E22";
	private static final String ADD_TRUST_EXTERNAL_CA_ROOT = "37F3B50ED3A87E8CCC89908B9F0C72367CBC4E4A";
	private static final String GEO_TRUST_GLOBAL_CA = "DE28F4A4FFE5B92FA3C503D1A349A7F9962A8212";
	private static final String DIGICERT_GLOBAL_ROOT_CA = "A8985D3A65E5E5C4B2D7D66D40C6DD2FB19C5436";
	
	private static final String[] CERT_HASHES = new String[] {CIVICA_SELF_SIGNED, ADD_TRUST_EXTERNAL_CA_ROOT, GEO_TRUST_GLOBAL_CA, DIGICERT_GLOBAL_ROOT_CA};
	
	private SystemKeyStore systemKeyStore;
    private final Application application;
	
	public PublicKeyManager(Application application, SystemKeyStore keyStore) {
		this.application = application;
		systemKeyStore = keyStore;
	}

	/**
	 * Returns uppercase hex, two characters per byte, or null for a null or empty array. For 0xA5,
	 * masking gives 0xA0, which is -96 as a signed byte. The shifted value is cast back to a byte
	 * with its sign bits, so the final & 0x0F is what reduces it to 10, giving "A". The low nibble
	 * gives "5".
	 */
	String byteArrayToHexString(byte[] b) {
		if (b!=null){
			if (b.length > 0){
				String[] hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"}; 
				StringBuffer sb = new StringBuffer(b.length*2);
				for (int i=0; i<b.length;i++){
					sb.append(hex[(byte) (((byte) (b[i] & 0xF0)) >>> 4) & 0x0F]); // upper nibble
					sb.append(hex[(byte) (b[i] &0x0F)]); // lower nibble
				}
				return new String(sb);
			} 
		}
		return null; 
	}
	
	/**
	 * Hashes the full DER encoding of the certificate into a 20-byte digest, which gives a
	 * 40-character uppercase hex string. That string must equal one of CERT_HASHES exactly.
	 */
	private boolean isValidPin(X509Certificate x509Certificate) throws CertificateEncodingException, NoSuchAlgorithmException {
		byte[] certBytes = x509Certificate.getEncoded();

		MessageDigest md = MessageDigest.getInstance("SHA1");
		byte[] digest = md.digest(certBytes);
		String hash = byteArrayToHexString(digest);
		boolean trusted = false;
		for (String certHash : CERT_HASHES) {
			if (hash.equals(certHash)) {
				trusted = true;
				break;
			}
		}
		return trusted;
	}
    
	@Override
	public void checkServerTrusted(X509Certificate[] x509CertificateChain,
			String authType) throws CertificateException {
		
		if ((CERT_HASHES == null) )
			return; // no pinned cert so no pinning required
		// First verify chain properly before pinning
		if (x509CertificateChain != null) {
			// A null or empty chain raises IllegalArgumentException rather than
			// CertificateException.
			if (x509CertificateChain.length > 0) {

				try {
					{
						TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
						tmf.init(SystemKeyStore.getInstance(application).getTrustStore(application, true));
						// Any exception here, whether from the store, the trust managers or the
						// pin, sends control to the retry with the packaged store.
						validateChain(x509CertificateChain, authType, tmf, true);
						return;
					}
				} catch (Exception e) {
					// System CA validation failed - fallback to Bouncy Castle CA verification

					try {
						TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
						// The second attempt uses the packaged store for both the trust managers
						// and the trust-anchor lookup. If it fails, the failure is wrapped and
						// thrown.
						tmf.init(SystemKeyStore.getInstance(application).getTrustStore(application, false));
						validateChain(x509CertificateChain, authType, tmf, false);
						return;
						
					} catch (Exception e1) {
						throw new CertificateException(e1);
					}
				}
				
			} else {
				throw new IllegalArgumentException(
						"checkServerTrusted: X509Certificate is empty");
			}
		} else {
			throw new IllegalArgumentException(
					"checkServerTrusted: X509Certificate array is null");
		}
	}

	private void validateChain(X509Certificate[] x509CertificateChain, String authType, TrustManagerFactory tmf, boolean useDeviceStore) throws CertificateException,
			NoSuchAlgorithmException {
		// Every trust manager from the factory must accept the chain before the anchor is located
		// and pinned, so the pin is only checked on a chain that has passed standard validation.
		for (TrustManager trustManager : tmf.getTrustManagers()) {
			((X509TrustManager)trustManager).checkServerTrusted(x509CertificateChain, authType);
		}
			
		// useDeviceStore must match the store the factory was built from, so that the anchor comes
		// from the same set of roots.
		X509Certificate trustAnchor = systemKeyStore.getTrustRoot(x509CertificateChain, useDeviceStore);

		if (!isValidPin(trustAnchor)) {
			throw new CertificateException("checkServerTrusted: not the expected public key:");
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		throw new CertificateException("Client certificates not supported!");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

}
