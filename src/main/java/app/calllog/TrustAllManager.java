/*
 * Checks X.509 client and server certificate chains by delegating each call to the platform's
 * default trust manager. platformManager builds that manager from a TrustManagerFactory using the
 * default algorithm and the default key store. The checks turn any GeneralSecurityException,
 * including the CertificateException of a rejected chain, into an IllegalStateException.
 * getAcceptedIssuers returns an empty array when no manager can be obtained.
 */
package app.calllog;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements X509TrustManager {

    /**
     * Builds a new factory on every call and returns its first X509TrustManager.
     */
    private static X509TrustManager platformManager() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager)
                return (X509TrustManager) tm;
        }
        throw new GeneralSecurityException("No X509TrustManager available");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] cert, String s) {
        try {
            platformManager().checkClientTrusted(cert, s);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] cert, String s) {
        try {
            platformManager().checkServerTrusted(cert, s);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return platformManager().getAcceptedIssuers();
        } catch (GeneralSecurityException e) {
            return new X509Certificate[0];
        }
    }
}
