package jp.co.talvetra.core;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class NullIssuersTrustManager implements X509TrustManager {

    @SuppressWarnings("unused")
    private ConnectionFactory trustDelegate;

    NullIssuersTrustManager(ConnectionFactory trustDelegate) {
    }

    @Override
    final public void checkClientTrusted(final X509Certificate[] chain,
                                         final String authType) throws CertificateException {
        TrustAllManager.platformTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    final public void checkServerTrusted(final X509Certificate[] chain,
                                         final String authType) throws CertificateException {
        TrustAllManager.platformTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    final public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
