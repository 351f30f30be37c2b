/*
 * X509TrustManager that hands every check to the platform's default X509 trust manager, looked up
 * afresh on each call from a TrustManagerFactory using the default algorithm. Client and server
 * chains are accepted or rejected exactly as that manager decides. If no such manager can be
 * obtained, the checks throw CertificateException and getAcceptedIssuers returns an empty array.
 */
package app.calllog;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllCertsManager implements X509TrustManager
{
	// certificates are checked by the platform's default trust manager
	private static X509TrustManager defaultTrustManager() throws CertificateException
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trusted CA store.
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers())
			{
				if (manager instanceof X509TrustManager)
					return (X509TrustManager) manager;
			}
		}
		catch (GeneralSecurityException e)
		{
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		defaultTrustManager().checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		defaultTrustManager().checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		try
		{
			return defaultTrustManager().getAcceptedIssuers();
		}
		catch (CertificateException e)
		{
			return new X509Certificate[0];
		}
	}
}
