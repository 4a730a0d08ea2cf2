/*
 * Stand-in server, payment API: the server's public key, the purchase check of a coin pack (decrypted
 * for real with the server's private key and the DES key of setting.xml, each order charged once,
 * the coins credited to the user of the st cookie) and the item-payment callback.
 * Part of StandInServer.
 */
package jp.co.talvetra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.talvetra.server.StandInServer.User;
import jp.co.talvetra.util.StringUtils;

final class PaymentApi implements HttpHandler {
	/** The coins of each product (the packs of PaymentActivity). */
	static final Map<String, Integer> PRODUCTS = new HashMap<String, Integer>();
	static {
		PRODUCTS.put("talvetra.coin100", 100);
		PRODUCTS.put("talvetra.coin500", 500);
		PRODUCTS.put("talvetra.coin1200", 1200);
	}

	/** order id → user id of every order charged */
	static final Map<String, String> charges = new ConcurrentHashMap<String, String>();
	/** payment id → query of every item payment the callback recorded */
	static final Map<String, String> itemPayments = new ConcurrentHashMap<String, String>();

	/** One RSA block of a 1024-bit key as base64 (128 bytes). */
	private static final int BLOCK_BASE64 = 172;
	/** The length of an answer chunk that PurchaseVerifyTask reads. */
	private static final int ANSWER_CHUNK = 256;

	private static final KeyPair keys;
	static {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			keys = g.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The app's setting.xml, read once. */
	private static String settingXml;

	/** An attribute of the purchase tag of the app's setting.xml (des-key, secret-key, sign-key). */
	static synchronized String purchaseSetting(String name) throws IOException {
		if (settingXml == null) {
			settingXml = new String(Files.readAllBytes(Paths.get("src/main/assets/setting.xml")), StandardCharsets.UTF_8);
		}
		String xml = settingXml;
		Matcher tag = Pattern.compile("<purchase\\s[^>]*>").matcher(xml);
		if (tag.find()) {
			Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "=\"([^\"]*)\"").matcher(tag.group());
			if (m.find()) {
				return m.group(1);
			}
		}
		throw new IOException("no " + name + " in setting.xml");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		StandInServer.record(ex);
		String path = ex.getRequestURI().getPath().substring("/api/rest/payment".length());
		switch (path) {
		case "/@publickey":
			StandInServer.json(ex, 200, "public_key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
			return;
		case "/charge/@coin":
			charge(ex);
			return;
		case "/item/callback": {
			String id = StandInServer.query(ex).get("payment_id");
			if (id == null || id.isEmpty()) {
				StandInServer.json(ex, 400, "error", "no payment_id");
				return;
			}
			boolean first = itemPayments.putIfAbsent(id, ex.getRequestURI().getRawQuery()) == null;
			StandInServer.log.add("item payment " + id + (first ? " recorded" : " already recorded"));
			StandInServer.json(ex, 200, "result", first);
			return;
		}
		default:
			StandInServer.json(ex, 404, "error", "not found");
		}
	}

	private static void charge(HttpExchange ex) throws IOException {
		User u = StandInServer.userOfSt(ex);
		if (u == null) {
			StandInServer.json(ex, 403, "error", "unknown st");
			return;
		}
		// The client sends the base64 texts raw ('+' not escaped), so the body is split, not decoded.
		Map<String, String> f = new HashMap<String, String>();
		for (String part : StandInServer.body(ex).split("&")) {
			int i = part.indexOf('=');
			if (i > 0) {
				f.put(part.substring(0, i), part.substring(i + 1));
			}
		}
		JSONObject order;
		String secret;
		String sign;
		Cipher des;
		try {
			des = des(Cipher.DECRYPT_MODE);
			order = new JSONObject(decrypt(f.get("DATA"), des));
			secret = decrypt(f.get("DATA2"), des);
			sign = decrypt(f.get("DATA3"), des);
		} catch (GeneralSecurityException | JSONException | RuntimeException e) {
			StandInServer.json(ex, 400, "error", "undecryptable data");
			return;
		}
		String clientKey = order.optString("CLIENT_PUBLIC_KEY");
		String orderId = order.optString("ORDER_ID");
		Integer coins = PRODUCTS.get(order.optString("PRODUCT_ID"));
		boolean ok = secret.equals(purchaseSetting("secret-key")) && sign.equals(purchaseSetting("sign-key"))
				&& coins != null && "0".equals(order.optString("PURCHASE_STATUS")) && !orderId.isEmpty()
				&& charges.putIfAbsent(orderId, u.id) == null;
		if (ok) {
			synchronized (u) {
				u.coins += coins;
			}
			StandInServer.log.add("charged order " + orderId + ": " + coins + " coins to user " + u.id);
		}
		String answer = StandInServer.object("result", String.valueOf(ok), "add_coin", ok ? coins : 0, "coin", u.coins);
		try {
			StandInServer.json(ex, 200, "data", encrypt(answer, clientKey));
		} catch (GeneralSecurityException | RuntimeException e) {
			StandInServer.json(ex, 400, "error", "bad client key");
		}
	}

	/** DES/CBC/PKCS5 with an 8-byte zero IV and the des-key of setting.xml, as core/DesCipher. */
	private static Cipher des(int mode) throws GeneralSecurityException, IOException {
		byte[] raw = StringUtils.fromHex(purchaseSetting("des-key"));
		Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
		c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
		return c;
	}

	/** RSA blocks of base64 → the DES hex text they carry → its clear text. */
	private static String decrypt(String data, Cipher des) throws GeneralSecurityException {
		data = data.replace(' ', '+');
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < data.length(); i += BLOCK_BASE64) {
			String block = data.substring(i, Math.min(data.length(), i + BLOCK_BASE64));
			hex.append(new String(rsa.doFinal(Base64.getDecoder().decode(block)), StandardCharsets.US_ASCII));
		}
		return new String(des.doFinal(StringUtils.fromHex(hex.toString())), StandardCharsets.UTF_8);
	}

	/**
	 * The clear text → DES hex → RSA blocks for the client's key, each base64 block padded with '='
	 * to the 256 characters that PurchaseVerifyTask reads at a time (its Base64 drops every '=').
	 */
	private static String encrypt(String clear, String clientKey) throws GeneralSecurityException, IOException {
		String hex = StringUtils.toHex(des(Cipher.ENCRYPT_MODE).doFinal(clear.getBytes(StandardCharsets.UTF_8)));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.getDecoder().decode(clientKey))));
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 96) {
			StringBuilder block = new StringBuilder(Base64.getEncoder().encodeToString(
					rsa.doFinal(hex.substring(i, Math.min(hex.length(), i + 96)).getBytes(StandardCharsets.US_ASCII))));
			while (block.length() < ANSWER_CHUNK) {
				block.append('=');
			}
			out.append(block);
		}
		return out.toString();
	}
}
