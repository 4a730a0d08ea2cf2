/*
 * Checks client and server certificate chains by delegating to
 * SystemTrustManager.platformTrustManager(), and reports no accepted issuers by returning null;
 * the constructor does not assign its argument.
 */
package jp.co.talvetra.core;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class NullIssuersTrustManager implements X509TrustManager {

    @SuppressWarnings("unused")
    private ConnectionFactory connectionFactory;

    NullIssuersTrustManager(ConnectionFactory connectionFactory) {
    }

    @Override
    final public void checkClientTrusted(final X509Certificate[] chain,
                                         final String authType) throws CertificateException {
        // Any CertificateException from the platform manager propagates, so a chain it rejects is
        // rejected here too.
        SystemTrustManager.platformTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    final public void checkServerTrusted(final X509Certificate[] chain,
                                         final String authType) throws CertificateException {
        SystemTrustManager.platformTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    final public X509Certificate[] getAcceptedIssuers() {
        // Callers get null, not an empty array, so they must check before iterating.
        return null;
    }
}
