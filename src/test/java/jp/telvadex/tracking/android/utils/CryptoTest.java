/*
 * Checks Crypto's MD5, SHA and AES output against fixed values, and that empty or null input gives
 * null instead of a digest.
 */
package jp.telvadex.tracking.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.talvetra.util.Base64;

// Expected values from Python's hashlib and openssl enc -aes-128-ecb.
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

	@Test
	public void hashesMatchKnownValues() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Crypto.encryptMd5("abc"));
		// Fifteen zeros is the IMEI fallback GrandDeviceTest expects, and that test checks its MD5
		// against this value.
		assertEquals("5284047f4ffb4e04824a2fd1d1f0cd62", Crypto.encryptMd5("000000000000000"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Crypto.encryptSha("abc"));
	}

	@Test
	public void aesMatchesKnownValue() {
		// The Base64 form holds sixteen bytes, one AES block, in 24 characters; encryptAes gives
		// the same bytes unencoded.
		assertEquals("R7U1QY8r3zh2/jyZuTpedQ==", Crypto.encryptAesWithBase64("talvetra"));
		assertArrayEquals(Base64.decode("R7U1QY8r3zh2/jyZuTpedQ=="), Crypto.encryptAes("talvetra"));
	}

	@Test
	public void emptyOrNullGivesNull() {
		assertNull(Crypto.encryptMd5(""));
		assertNull(Crypto.encryptSha(null));
		assertNull(Crypto.encryptAesWithBase64(""));
	}
}
