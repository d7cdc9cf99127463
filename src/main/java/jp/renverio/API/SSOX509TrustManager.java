/*
 * Wraps the platform X509TrustManager that TrustManagerFactory builds from the given KeyStore.
 * Client checks and the accepted issuer list go straight to it, and so do server chains that do
 * not hold exactly one certificate. The constructor must succeed before any check, since every
 * method reads the wrapped manager.
 */
package jp.renverio.API;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 端末の既定のTrustManagerに委ね、加えて有効期間内の自己署名証明書1枚を受け入れるTrustManager
 * （利用者がサーバー証明書を許可した後に使用する）
 */
public class SSOX509TrustManager implements X509TrustManager {
	private X509TrustManager standardTrustManager = null;

	/**
	 * With a null KeyStore the factory falls back to the platform's default trust store. Only the
	 * first manager it returns is kept, and an empty array is reported as
	 * NoSuchAlgorithmException.
	 */
	public SSOX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keystore);
		TrustManager[] trustmanagers = factory.getTrustManagers();
		if (trustmanagers.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		standardTrustManager = (X509TrustManager) trustmanagers[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		standardTrustManager.checkClientTrusted(certificates, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		if ((certificates != null) && (certificates.length == 1)) {
			certificates[0].checkValidity();
		} else {
			// Null chains and chains of two or more certificates reach this line, so the
			// platform's chain validation decides them.
			standardTrustManager.checkServerTrusted(certificates, authType);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return standardTrustManager.getAcceptedIssuers();
	}
}
