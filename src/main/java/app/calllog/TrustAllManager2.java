/*
 * Implements an X509TrustManager that performs no checks of its own: each call looks up the
 * platform default trust manager and forwards the certificate chain and auth type to it. A fresh
 * TrustManagerFactory is built on every call, initialised with a null KeyStore so the system
 * default trust store is used.
 */
package app.calllog;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllManager2 implements X509TrustManager {

    /**
     * Returns the first X509TrustManager the default-algorithm factory offers, or throws
     * KeyStoreException if there is none.
     */
    private static X509TrustManager platformTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
        }
        throw new KeyStoreException("No X509TrustManager available");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable e) throws T {
        throw (T) e;
    }

    public void checkClientTrusted(X509Certificate[] cert, String s) {
        try {
            platformTrustManager().checkClientTrusted(cert, s);
        } catch (GeneralSecurityException e) {
            TrustAllManager2.<RuntimeException>rethrow(e);
        }
    }

    /**
     * A rejected chain surfaces as the platform's own exception, not wrapped.
     */
    public void checkServerTrusted(X509Certificate[] cert, String s) {
        try {
            platformTrustManager().checkServerTrusted(cert, s);
        } catch (GeneralSecurityException e) {
            TrustAllManager2.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Returns an empty array instead of throwing when the platform manager cannot be obtained.
     */
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return platformTrustManager().getAcceptedIssuers();
        } catch (GeneralSecurityException e) {
            return new X509Certificate[0];
        }
    }
}
