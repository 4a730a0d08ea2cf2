/*
 * Hashes strings with MD5 or SHA into lowercase hex, and encrypts strings with AES under the
 * built-in key, optionally Base64-encoding the result. The public methods return null for null or
 * empty input before reaching the private encrypt overloads. Those overloads request the JCA
 * algorithm by the enum constant's name and wrap any checked failure in a RuntimeException.
 */
package jp.telvadex.tracking.android.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.talvetra.util.Base64;

/**
 * 
 * 暗号化クラスです。
 * 主に端末ID等の交換時に利用します。
 * 
 *
 */
public final class Crypto {

	/**
	 * 暗号化アルゴリズムの種別です。
	 * 
	 * 
	 */
	public enum Algorithm {
		/**
		 * The constant names are passed directly to MessageDigest.getInstance and
		 * Cipher.getInstance, so renaming a constant changes the algorithm that is requested.
		 */
		MD5, SHA, AES
	}

	private static final String AES_KEY = "REPLACE_ME_16CHR";

	/**
	 * Private Constructor
	 */
	private Crypto() {
	}

	/**
	 * ハッシュアルゴリズムによる暗号化を行います。
	 * 
	 * @param algorithm
	 *            アルゴリズム種別
	 * @param target
	 *            平文
	 * @return 暗号値
	 */
	private static String encrypt(Algorithm algorithm, String target) {
		// getBytes uses the platform default charset, so for non-ASCII input the digest depends on
		// that charset.
		byte[] bytes = target.getBytes();

		byte[] cipherBytes;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm.name());
			md.update(bytes);
			cipherBytes = md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

		// 16進数表記に変換
		StringBuffer value = new StringBuffer();
		String string = hashByte2String(cipherBytes);
		value.append(string);

		return value.toString();
	}

	/**
	 * 暗号化アルゴリズムによる暗号化を行います。
	 * 
	 * @param algorithm
	 *            アルゴリズム種別
	 * @param key
	 *            キー
	 * @param target
	 *            平文
	 * @return 暗号値
	 */
	private static byte[] encrypt(Algorithm algorithm, String key, String target) {
		try {
			SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), algorithm.name());
			// Only the algorithm name is given, so the provider's default mode and padding for AES
			// apply.
			Cipher cipher = Cipher.getInstance(algorithm.name());
			cipher.init(Cipher.ENCRYPT_MODE, sksSpec);

			return cipher.doFinal(target.getBytes());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 指定された値をAES暗号化します。
	 * 
	 * @param target
	 *            対象値
	 * @return 暗号値
	 */
	public static byte[] encryptAes(String target) {

		if (target == null || target.length() == 0) {
			return null;
		}

		return encrypt(Algorithm.AES, AES_KEY, target);
	}

	/**
	 * 指定された値をAES暗号化後、BASE64でエンコードします。
	 * 
	 * @param target
	 *            対象値
	 * @return 暗号値
	 */
	public static String encryptAesWithBase64(String target) {

		if (target == null || target.length() == 0) {
			return null;
		}

		return Base64.encode(encrypt(Algorithm.AES, AES_KEY, target));
	}

	/**
	 * 指定された値を、MD5で暗号化します。
	 * 端末IDなどに利用できます。
	 * @param target
	 *            対象値
	 * @return 暗号値
	 */
	public static String encryptMd5(String target) {

		if (target == null || target.length() == 0) {
			return null;
		}

		return encrypt(Algorithm.MD5, target);
	}

	/**
	 * 指定された値を、SHAで暗号化します。
	 * 端末IDなどに利用できます。
	 * @param target
	 *            対象値
	 * @return 暗号値
	 */
	public static String encryptSha(String target) {
		if (target == null || target.length() == 0) {
			return null;
		}

		return encrypt(Algorithm.SHA, target);
	}

	/**
	 * ハッシュされたバイト配列を文字列に変換します。
	 * 
	 * @param bytes
	 *            変更するバイト配列
	 * @return 変換された文字列
	 */
	private static String hashByte2String(byte[] bytes) {
		StringBuffer strBuff = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Bytes below 0x10 get a leading zero so that every byte becomes exactly two hex
			// digits. For example, 0x0A becomes "0a" and 0xFF becomes "ff", which gives 32
			// characters for a 16-byte MD5 digest.
			if ((bytes[i] & 0xff) < 0x10) {
				strBuff.append("0" + Integer.toHexString(0xFF & bytes[i]));
			} else {
				strBuff.append(Integer.toHexString(0xFF & bytes[i]));
			}
		}
		return strBuff.toString();
	}
}
