/*
 * Opens a connection for a URL, and for https builds a TLS context around SystemTrustManager and
 * sets SystemHostnameVerifier. Every scheme gets 15-second connect and read timeouts. Failures in
 * the security setup are rethrown as IOException, so callers handle a single exception type.
 */
package jp.co.talvetra.core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Opens the HTTP connections of the app; https ones get the app's trust manager and hostname
 * verifier.
 */
public final class ConnectionFactory {

	private ConnectionFactory() {
	}

	public static HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if (conn instanceof HttpsURLConnection) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new SystemTrustManager() }, null);
				((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
			((HttpsURLConnection) conn).setHostnameVerifier(new SystemHostnameVerifier());
		}
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		return conn;
	}
}
