/*
 * Set on every https connection by ConnectionFactory. Because the default verifier is read on each
 * call, a default replaced later also applies to connections opened earlier.
 */
package jp.co.talvetra.core;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Every call is passed to the default verifier fetched at call time, so its result is whatever
 * that verifier returns.
 */
final class SystemHostnameVerifier implements HostnameVerifier {
	SystemHostnameVerifier() {
	}

	@Override
	public final boolean verify(String hostname, SSLSession session) {
		// ホスト名の検証はシステム標準の検証に任せる
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
