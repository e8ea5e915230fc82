/*
 * Decides whether a server certificate chain is trusted by passing it to the platform's default
 * X509 trust manager, which is built from the default algorithm and the default key store. It
 * remembers the last chain that passed so getAcceptedIssuers can return it.
 */
package org.zalmetix.irc.lib.ssl;

import org.schwering.irc.lib.ssl.SSLTrustManager;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts the certificates that the platform's default trust manager accepts.
 */
public class SSLDefaultTrustManager implements SSLTrustManager {

	/**
	 * Starts empty so getAcceptedIssuers never returns null; each successful check replaces it
	 * with the whole chain.
	 */
	protected X509Certificate[] accepted = new X509Certificate[0];


	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return this.accepted;
	}

	/**
	 * Checks the chain against the platform's default trust manager.
	 */
	@Override
	public boolean isTrusted(X509Certificate[] chain) {
		if (chain == null || chain.length == 0) {
			return false;
		}
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					((X509TrustManager) tm).checkServerTrusted(chain,
							chain[0].getPublicKey().getAlgorithm());
					this.accepted = chain;
					return true;
				}
			}
		} catch (GeneralSecurityException e) {
			return false;
		}
		return false;
	}
}
