package org.zalmetix.irc.lib.ssl;

import org.schwering.irc.lib.ssl.SSLTrustManager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Wraps the given SSLTrustManager as an X509TrustManager.
 */
class TrustManagerJava14Wrapper implements X509TrustManager {
	
	private SSLTrustManager trustManager;

	
	/**
	 * @param trustManager the given SSLTrustManager instance
	 */
	public TrustManagerJava14Wrapper(SSLTrustManager trustManager) {
		if (trustManager == null) {
			throw new IllegalArgumentException("trustManager == null");
		}
		
		this.trustManager = trustManager;
	}
	
	/**
	 * A null array throws NullPointerException; a null element throws IllegalArgumentException
	 * from the constructor. An empty array gives an empty result.
	 */
	public static TrustManagerJava14Wrapper[] 
					wrap(SSLTrustManager[] trustManagers) {
		TrustManagerJava14Wrapper[] wrapper 
					= new TrustManagerJava14Wrapper[trustManagers.length];
		for (int i = 0; i < trustManagers.length; i++) {
			wrapper[i] = new TrustManagerJava14Wrapper(trustManagers[i]);
		}
		
		return wrapper;
	}
	
	/**
	 * Always throws since this TrustManager is only for clients.
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) 
	                        throws CertificateException {
		// Every client chain is rejected, whatever its content or authType.
		throw new CertificateException(
				"This trust manager _is_ for clients. What other client should be trusted?");
	}

	/**
	 * This method is called by Java secure socket implementations, when another
	 * entity (i.e. a server) wants this entity to trust that entity.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
	                        throws CertificateException {
		// The boolean answer is turned into the exception that the X509TrustManager contract
		// expects. authType is not passed on.
		if (!this.trustManager.isTrusted(chain)) {
			throw new CertificateException("The certificate chain is not trusted!");
		}
	}

	/**
	 * If necessary, this method can be called to retrieve all certificates that
	 * this trustManager trusts for server authentication.
	 * 
	 * @see #checkServerTrusted(X509Certificate[], String)
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Delegates unchanged, so the result is whatever the wrapped manager currently holds.
		return this.trustManager.getAcceptedIssuers();
	}

}
