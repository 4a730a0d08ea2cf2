/*
 * Trust manager that ConnectionFactory installs on https connections. Both check methods build a
 * fresh platform manager from the device's default trust store and forward the chain to it, so a
 * chain passes exactly when the platform accepts it. A failing factory, or one without an X509
 * manager, is reported as a CertificateException, which rejects the handshake.
 */
package jp.co.talvetra.core;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class SystemTrustManager implements X509TrustManager {

    @Override
    final public void checkClientTrusted(final X509Certificate[] chain,
                                         final String authType) throws CertificateException {
        platformTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    final public void checkServerTrusted(final X509Certificate[] chain,
                                         final String authType) throws CertificateException {
        platformTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    final public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array; the checks go through platformTrustManager and do not read it.
        return new X509Certificate[0];
    }

    /** 端末既定のトラストストアで検証するトラストマネージャーを返す */
    static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // The first X509TrustManager the factory offers is used; other kinds are skipped.
            for (final TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

}
