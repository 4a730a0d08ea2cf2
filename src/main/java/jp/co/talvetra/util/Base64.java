/*
 * Converts between bytes and standard Base64 text over the A-Z, a-z, 0-9, +, / alphabet: encode
 * packs each 3-byte group into four 6-bit alphabet indices and pads with '=', and decode strips
 * padding, checks the alphabet, maps characters back to 6-bit values and unpacks them into bytes.
 */
package jp.co.talvetra.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for Base64 encoding/decoding
 */
public final class Base64 {
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	static private int _decodeChar(char c) {
		if ('A' <= c && c <= 'Z')
			return c - 'A';
		if ('a' <= c && c <= 'z')
			return (c - 'a') + 26;
		if ('0' <= c && c <= '9')
			return (c - '0') + 52;
		if (c == '+')
			return 62;
		if (c == '/')
			return 63;
		return 0;
	}

	/**
	 * Encodes bytes to a Base64 string
	 * @param data
	 * @return encoded string
	 */
	public static String encode(byte[] data) {
		// An empty array returns "" before the tail code, which otherwise reads data[i].
		if (data.length == 0) {
			return "";
		}

		var buf = new StringBuilder();

		var temp_data = new ArrayList<Integer>();

		int i;
		// The loop stops short of the last group, which is always left to the tail branches; with
		// 6 bytes it runs once, leaving bytes 3-5 for the flag 0 branch.
		for (i = 0; i < (data.length - 3); i += 3) {
			temp_data.add((int)((data[i] & 0xFC) >>> 2));
			temp_data.add((int)(((data[i] & 3) << 4) + ((data[i + 1] & 0xF0) >>> 4)));
			temp_data.add((int)(((data[i + 1] & 15) << 2) + ((data[i + 2] & 0xC0) >>> 6)));
			temp_data.add((int)(data[i + 2] & 0x3F));
		}
		var flag = data.length % 3;
		// flag 1 and flag 2 emit two and three characters; for 4 bytes the output is 4 + 2
		// characters, padded with "==" to 8.
		if (flag == 0) {
			temp_data.add((int)((data[i] & 0xFC) >>>2));
			temp_data.add((int)(((data[i] & 3) << 4) + ((data[i + 1] & 0xF0) >>> 4)));
			temp_data.add((int)(((data[i + 1] & 15) << 2) + ((data[i + 2] & 0xC0) >>> 6)));
			temp_data.add((int)(data[i + 2] & 0x3F));
		} else if (flag == 1) {
			temp_data.add((int)((data[i] & 0xFC) >>> 2));
			temp_data.add((int)((data[i] & 3) << 4));
		} else if (flag == 2) {
			temp_data.add((int)((data[i] & 0xFC) >>> 2));
			temp_data.add((int)(((data[i] & 3) << 4) + ((data[i + 1] & 0xF0) >>> 4)));
			temp_data.add((int)((data[i + 1] & 15) << 2));
		}
		for (var v: temp_data) {
			buf.append(ALPHABET.charAt(v));
		}

		// pad the output to a multiple of 4 characters
		flag = buf.length() % 4;
		if (flag != 0) {
			for (i = 0; i < 4 - flag; i++) {
				buf.append("=");
			}
		}

		return buf.toString();
	}

	/**
	 * Decodes Base64 string
	 * @param data
	 * @return byte[], or null if the string has characters outside the alphabet
	 */
	static public byte[] decode(String data) {
		final var encoding = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		final var padding = '=';
		// Padding is removed first, so padded and unpadded input decode alike, and spaces are read
		// as '+'.
		data = data.replaceAll("=", "");
		data = data.replaceAll(" ", "+");
		for (var c: data.toCharArray()) {
			// Any other character makes the whole decode return null instead of guessing a value.
			if (encoding.indexOf(String.valueOf(c)) == -1 && c != padding) {
				return null;
			}
		}

		var temp_data = new ArrayList<Integer>();
		var length_input = data.length();
		var main_end = (length_input - 4);
		int i;
		var dict = new int[length_input];

		for (i = 0; i < length_input; i++) {
			var ch = data.charAt(i);
			var n = ch;
			if ('A' <= n && n <= 'Z') {
				ch -= 'A';
			} else if ('a' <= n && n <= 'z') {
				ch -= 'a';
				ch += 26;
			} else if ('0' <= n && n <= '9') {
				ch -= '0';
				ch += 52;
			} else if (ch == '+') {
				ch = 62;
			} else if (ch == '/') {
				ch = 63;
			} else {
				ch = 0;
			}
			dict[i] = ch;
		}

		// Full 4-character groups decode to 3 bytes each, and the last group is handled by length
		// % 4: "TWFu" gives 3 bytes in the flag 0 branch, "TQ" (from "TQ==") gives 1 byte, and a
		// remainder of 1 adds nothing.
		for (i = 0; i < main_end; i+= 4) {
			temp_data.add((int)(((dict[i] & 0x3F) << 2) + ((dict[i + 1] & 0x30) >>> 4)));
			temp_data.add((int)(((dict[i + 1] & 0xF) << 4) + ((dict[i + 2] & 0x3C) >>> 2)));
			temp_data.add((int)(((dict[i + 2] & 3) << 6) + (dict[i + 3] & 0x3F)));
		}
		var flag = length_input % 4;
		if (flag == 0) {
			temp_data.add((int)(((dict[i] & 0x3F) << 2) + ((dict[i + 1] & 0x30) >>> 4)));
			temp_data.add((int)(((dict[i + 1] & 0xF) << 4) + ((dict[i + 2] &0x3C) >>> 2)));
			temp_data.add((int)(((dict[i + 2] & 3) << 6) + (dict[i + 3] & 0x3F)));
		} else if (flag == 2) {
			temp_data.add((int)(((dict[i] & 0x3F) << 2) + ((dict[i + 1] & 0x30) >>> 4)));
		} else if (flag == 3) {
			temp_data.add((int)(((dict[i] & 0x3F) << 2) + ((dict[i + 1] & 0x30) >>> 4)));
			temp_data.add((int)(((dict[i + 1] & 0xF) << 4) + ((dict[i + 2] & 0X3C) >>> 2)));
		}

		var temp_b = new byte[temp_data.size()];
		for (i = 0; i < temp_data.size(); i++) {
			// Values up to 255 wrap to signed bytes in this cast.
			temp_b[i] = (byte)(int)temp_data.get(i);
		}

		return temp_b;
	}

}
