/*
 * Encrypts and decrypts strings and streams with DES in CBC mode with PKCS5 padding. The
 * constructor builds one encrypting and one decrypting Cipher from the same key and the same fixed
 * 8-byte IV. Every method reuses those two Ciphers along with a single 1024-byte buffer, so one
 * instance must run one operation at a time. The string methods carry ciphertext as hex text,
 * while the stream methods copy chunk by chunk through CipherInputStream or CipherOutputStream.
 */
package jp.co.talvetra.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import jp.co.talvetra.api.MapCallback;

public final class DesCipher {
	private Cipher encryptor;
	private Cipher decryptor;
	private byte[] buffer = new byte[1024];

	/**
	 * コンストラクタ
	 *
	 * @param hexKey
	 *            １６進数形式の鍵
	 */
	public DesCipher(final String hexKey) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException {
		// １６進数表記の鍵をバイナリ化
		byte[] rawKey = hexToBytes(hexKey);

		// DESKeySpec takes the first 8 bytes and throws InvalidKeyException if fewer exist, so
		// hexKey needs at least 16 hex digits; any extra digits are ignored.
		DESKeySpec keySpec = new DESKeySpec(rawKey);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key = keyFactory.generateSecret(keySpec);

		IvParameterSpec iv = new IvParameterSpec(new byte[8]);
		encryptor = Cipher.getInstance("DES/CBC/PKCS5Padding");
		decryptor = Cipher.getInstance("DES/CBC/PKCS5Padding");

		// After each doFinal the Cipher returns to this initial state, so equal plaintexts always
		// give equal ciphertexts.
		encryptor.init(Cipher.ENCRYPT_MODE, key, iv);
		decryptor.init(Cipher.DECRYPT_MODE, key, iv);
	}

	private DesCipher(final SecretKey key) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		IvParameterSpec iv = new IvParameterSpec(new byte[8]);
		encryptor = Cipher.getInstance("DES/CBC/PKCS5Padding");
		decryptor = Cipher.getInstance("DES/CBC/PKCS5Padding");

		encryptor.init(Cipher.ENCRYPT_MODE, key, iv);
		decryptor.init(Cipher.DECRYPT_MODE, key, iv);
	}

	/**
	 * オクテット列を１６進数表記の文字列に変換します。
	 *
	 * @param octets
	 *            オクテット列
	 * @return １６進数表記の文字列
	 */
	private static String toHex(final byte[] octets) {
		StringBuffer sb = new StringBuffer();
		for (byte element : octets) {
			// Writes two lowercase digits per byte, and masking with 0xf drops sign extension:
			// byte -1 gives "ff" and byte 10 gives "0a".
			sb.append(Integer.toHexString((element >> 4) & 0xf)).append(
					Integer.toHexString(element & 0xf));
		}
		return sb.toString();
	}

	private Cipher getDecryptor() {
		return decryptor;
	}

	private Cipher getEncryptor() {
		return encryptor;
	}

	private void decryptStream(final InputStream in, final OutputStream out) throws IOException {
		CipherInputStream istream = new CipherInputStream(in, decryptor);
		int read;
		while ((read = istream.read(buffer)) >= 0) {
			out.write(buffer, 0, read);
		}
		out.close();
	}

	/**
	 * 文字列を暗号化して、１６進数表記の文字列を返します。
	 *
	 * @param str
	 *            暗号化したい文字列
	 * @return １６進数表記の暗号化された文字列
	 */
	public final String encryptToHex(final String str) {
		String hex = null;
		byte[] enc;
		try {
			// getBytes uses the default charset, as does new String in decryptFromHex. PKCS5 pads
			// to the next multiple of 8, so 5 bytes become 8 bytes and 16 hex digits, while 8
			// bytes become 16 bytes and 32 digits.
			enc = encryptor.doFinal(str.getBytes());
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			// Failures return null instead of throwing, so callers must check the result.
			return null;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			return null;
		}

		// １６進数表現の文字列にし、返す
		StringBuffer sb = new StringBuffer();
		for (byte element : enc) {
			sb.append(Integer.toHexString((element >> 4) & 0xf)).append(
					Integer.toHexString(element & 0xf));
		}
		hex = sb.toString();
		return hex;
	}

	/**
	 * 入力ストリームを暗号化して出力ストリームに書き込みます。
	 *
	 * @param in
	 *            入力ストリーム
	 * @param out
	 *            出力ストリーム
	 */
	public final void encryptStream(final InputStream in, final OutputStream out)
			throws IOException {
		CipherOutputStream ostream = new CipherOutputStream(out, encryptor);
		int read;
		while ((read = in.read(buffer)) >= 0) {
			ostream.write(buffer, 0, read);
		}
		// Closing runs the final doFinal, which writes the last padded block, and then closes out;
		// without this call the tail of the data is lost.
		ostream.close();
	}

	/**
	 * ストリームを復号して出力ストリームに書き込み、処理済みバイト数をコールバックに通知する。
	 *
	 * @param in
	 *            入力ストリーム
	 * @param out
	 *            出力ストリーム
	 * @param callback
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public final void decryptStreamWithProgress(final InputStream in, final OutputStream out,
			final MapCallback callback) throws IOException {
		CipherInputStream istream = new CipherInputStream(in, decryptor);

		int read;
		final Map cbMap = new HashMap();
		int currentByte = 0;

		// Counts decrypted bytes written, not encrypted bytes read, and passes the same mutated
		// map each time. For example, reads of 1024 then 1016 report 1024 then 2040.
		while ((read = istream.read(buffer)) >= 0) {
			out.write(buffer, 0, read);
			currentByte += read;
			cbMap.put("currentByte", currentByte);
			callback.execute(cbMap);
		}

		out.close();
	}

	/**
	 * １６進数表記の文字列を復号します。
	 *
	 * @param hex
	 *            暗号化した１６進数表記の文字列
	 * @return 平文
	 */
	public final String decryptFromHex(final String hex) {
		String str = null;
		byte[] dec;
		try {
			// Ciphertext whose length is not a multiple of 8 bytes yields null through
			// IllegalBlockSizeException. A non-hex digit throws NumberFormatException out of this
			// method.
			dec = decryptor.doFinal(hexToBytes(hex));
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			return null;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			return null;
		}

		str = new String(dec);
		return str;
	}

	/**
	 * １６進数表記の文字列をbyte列に変換します。
	 *
	 * @param hexString
	 *            １６進数表記の文字列
	 * @return byte列
	 */
	private static byte[] hexToBytes(final String hexString) {
		// An odd-length string drops its last digit. parseInt gives 0 to 255 and the cast wraps,
		// so "0aff" becomes {10, -1}.
		byte[] bytes = new byte[hexString.length() / 2]; // 処理後のbyte
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hexString.substring(i << 1, (i << 1) + 2), 16);
		}
		return bytes;
	}
}
