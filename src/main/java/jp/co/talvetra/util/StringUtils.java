/*
 * Small string helpers: random strings drawn from a given alphabet, and conversion between bytes
 * and lowercase hex text.
 */
package jp.co.talvetra.util;

import java.util.Random;

public final class StringUtils {

	static private String randomAlphanumeric(int count) {
		return randomString("abcdefghijklmnopqrstuvwxyz0123456789", count);
	}

	static public String randomString(String letters, int count){
		var random = new Random(System.currentTimeMillis());
		// The second generator is seeded from the clock, free heap memory and the first
		// generator's output.
		var random2 = new Random(System.currentTimeMillis() + Runtime.getRuntime().freeMemory() + random.nextLong());

		char[] ch = letters.toCharArray();

		var tempString = new StringBuilder();

		for (int i = 0 ; i < count ; i++) {
			tempString.append(ch[random2.nextInt(ch.length)]);
		}

		// A count of zero or less yields no characters and throws instead of returning an empty
		// string.
		if (tempString.toString().length() == 0) {
			throw new RuntimeException("generate error!");
		}

		return tempString.toString();
	}

	static public String toHex(byte[] buf) {
		var strbuf = new StringBuffer();
		int len = buf.length;
		for (int i = 0; i < len; ++i) {
			// Each byte gives two lowercase hex digits, high nibble first; the & 0xf masks the
			// sign extension, so byte -1 gives "ff".
			strbuf.append(Integer.toHexString((buf[i] >> 4) & 0xf));
			strbuf.append(Integer.toHexString(buf[i] & 0xf));
		}
		return strbuf.toString();
	}

	private static boolean isBlank(String str) {
		return str != null && str.trim().length() == 0;
	}
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	static public byte[] fromHex(String hex) {
		// Each pair of characters becomes one byte; an odd trailing character is ignored, and
		// non-hex text throws NumberFormatException.
		var bytes = new byte[hex.length() / 2];
		for (var i = 0; i < bytes.length; ++i) {
			bytes[i] = (byte)Integer.parseInt(hex.substring(i << 1, (i << 1) + 2), 16);
		}
		return bytes;
	}
}
