/*
 * Reads an entire input stream as UTF-8 text, line by line, into one string, and wraps any read
 * failure in a RuntimeException.
 */
package jp.telvadex.tracking.android.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 
 * ストリーム支援クラスです。
 * 
 *
 */
public final class StreamSupport {

	/**
	 * Private Constructor
	 */
	private StreamSupport() {
	}

	/**
	 * ストリームを文字列に変換します。
	 * 
	 * @param inputStream
	 *            ストリーム
	 * @return テキスト
	 */
	public static String toString(InputStream inputStream) {

		StringBuffer result = new StringBuffer();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line;
			// readLine strips line terminators, so "\n" is appended after every line. For example,
			// "a\r\nb" comes back as "a\nb\n".
			while ((line = reader.readLine()) != null) {
				result.append(line);
				result.append("\n");
			}

		} catch (Exception e) {
			throw new RuntimeException(e);

		} finally {
			// Closing the reader also closes the wrapped stream, even when reading failed. An
			// exception thrown by close replaces any earlier one.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}

		return result.toString();
	}
}
