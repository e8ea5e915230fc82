/*
 * Checks the trust managers against two one-certificate chains: a root taken from the platform's
 * default store and a parsed self-signed certificate. SSLDefaultTrustManager must accept only the
 * first and refuse empty or null chains. The wrapper must turn its verdict into a
 * CertificateException for server chains and refuse every client chain.
 */
package org.zalmetix.irc.lib.ssl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class TrustManagerTest {
    /** A self-signed EC certificate (CN=untrusted) that no platform trusts. */
    private static final String UNTRUSTED = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBgDCCASWgAwIBAgIUXC50uAGC6bEbqPNVT2p7qPgGbOgwCgYIKoZIzj0EAwIw\n"
            + "FDESMBAGA1UEAwwJdW50cnVzdGVkMCAXDTI2MTIxNzE0MzQwMFoYDzIxMjYxMTIz\n"
            + "MTQzNDAwWjAUMRIwEAYDVQQDDAl1bnRydXN0ZWQwWTATBgcqhkjOPQIBBggqhkjO\n"
            + "PQMBBwNCAAT8wfpLPDv1j4og7l1YkKU/a4dCmPTMNckcR5Lxh2r7KiL2GVGNbaNg\n"
            + "u5DyBFFO+9cuCNWSXvU5Hcn7CyiT3iNbo1MwUTAdBgNVHQ4EFgQUIb3IEpn1KPxC\n"
            + "Bzzbmt7r/lT9Z8QwHwYDVR0jBBgwFoAUIb3IEpn1KPxCBzzbmt7r/lT9Z8QwDwYD\n"
            + "VR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNJADBGAiEA4TE4ymCHzoMI/xJjfRmI\n"
            + "b71h2GsxugYwc4/LQVZieIQCIQDTyZBUfYPHoDpbMX2ueMBjIkVqYYSJCLQNya1C\n"
            + "6XrUGA==\n-----END CERTIFICATE-----\n";

    @Test
    public void platformTrustDecidesServerChainsAndClientChainsAreRefused() throws Exception {
        // A CA certificate of the platform's own default trust store, valid today.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        factory.init((KeyStore) null);
        // Takes the first accepted issuer whose expiry is more than 86400000 ms from now; get()
        // throws if the store holds none, which fails the test.
        X509Certificate[] trusted = {Arrays.stream(((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers())
                .filter(ca -> ca.getNotAfter().getTime() > System.currentTimeMillis() + 86400000L).findFirst().get()};
        // The PEM text is parsed as X.509 from its ASCII bytes.
        X509Certificate[] untrusted = {(X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(UNTRUSTED.getBytes("US-ASCII")))};

        SSLDefaultTrustManager manager = new SSLDefaultTrustManager();
        assertTrue(manager.isTrusted(trusted));
        assertFalse(manager.isTrusted(untrusted));
        assertFalse(manager.isTrusted(new X509Certificate[0]));
        // Empty and null chains must both be refused rather than throw.
        assertFalse(manager.isTrusted(null));
        // Refused chains leave the last accepted one in place.
        assertSame(trusted, manager.getAcceptedIssuers());

        TrustManagerJava14Wrapper wrapper = new TrustManagerJava14Wrapper(manager);
        // Must return without throwing for the trusted chain.
        wrapper.checkServerTrusted(trusted, "RSA");
        assertThrows(CertificateException.class, () -> wrapper.checkServerTrusted(untrusted, "EC"));
        // Client chains are refused even when the same chain passes as a server chain.
        assertThrows(CertificateException.class, () -> wrapper.checkClientTrusted(trusted, "RSA"));
        assertThrows(CertificateException.class, () -> wrapper.checkClientTrusted(untrusted, "EC"));
    }
}
