/*
 * Verifies a purchase on an AsyncTask worker thread and hands a numeric result code to a callback
 * on the UI thread. verifyPurchase turns the purchase JSON into a cleartext order record that
 * carries a freshly generated client RSA public key, fetches the server's public key, DES-encrypts
 * the record and the app's secret and sign keys to hex, and RSA-encrypts each hex string in
 * 96-character chunks. The three ciphertexts are POSTed as form fields with the session cookie,
 * and the reply is decoded in reverse: 256-character RSA chunks with the client private key, then
 * DES. Every path ends in one of the RESULT_ codes.
 */
package jp.co.talvetra.api;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.talvetra.core.ApiClient;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.core.ConnectionFactory;
import jp.co.talvetra.core.DesCipher;
import jp.co.talvetra.core.RsaCrypto;
import jp.co.talvetra.data.Pair;
import jp.co.talvetra.data.ValueHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies an in-app purchase with the payment server.
 */
public final class PurchaseVerifyTask extends AsyncTask {
	/**
	 *  verify result codes
	 */
	public static int RESULT_SUCCESS = 0;
	/**
	 * The codes are plain ints, boxed into an Integer and delivered under the key retCode; a
	 * successful server check yields 0, the value of RESULT_SUCCESS.
	 */
	public static int RESULT_FAILED = 1;
	public static int RESULT_FORBIDDEN = 2;
	public static int RESULT_NETWORK_ERROR = 3;
	public static int RESULT_ERROR = 4;
	private MapCallback callback = null;

	public PurchaseVerifyTask(MapCallback callback) {
			this.callback = callback;
	}

	/**
	 * background verify
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		// params[0] must be the purchase JSON string; the returned code is passed by AsyncTask to
		// onPostExecute.
		return verifyPurchase((String) params[0]);
	}

	@Override
	protected final void onPostExecute(Object result) {
		// Every return in verifyPurchase assigns a code first, so the map always carries a
		// non-null retCode.
		var resultCode = (Integer)result;

		Map<String, Object> arg = new HashMap<String, Object>();
		arg.put("retCode", resultCode);
		this.callback.execute(arg);
	}

	private Integer verify(String... params) {
		return verifyPurchase(params);
	}

	private void notifyResult(Integer result){
		Map<String, Object> arg = new HashMap<String, Object>();
		arg.put("retCode", result);
		this.callback.execute(arg);
	}

	/**
	 * Verify Purchase Data
	 * @param params purchase data json as the first element
	 * @return result code
	 */
	private static Integer verifyPurchase(String... params) {
		Integer result_code = null;

		try {
			// orderId, packageName, productId, purchaseState, purchaseToken and purchaseTime are
			// read with getString, so a missing one throws JSONException and ends in RESULT_ERROR;
			// only developerPayload is optional and defaults to an empty string.
			var purchaseDataStr = params[0];
			var json = new JSONObject(purchaseDataStr);

			var purchase_time = "";

			// A purchaseTime of "0" is replaced by the device's current time; otherwise it is
			// parsed as epoch milliseconds, so "1000" formats as one second past the epoch in the
			// default time zone, and a non-numeric value falls to the generic catch and yields
			// RESULT_NETWORK_ERROR.
			if (json.getString("purchaseTime").equals("0")) {
				java.text.SimpleDateFormat f2 = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				purchase_time = f2.format(Calendar.getInstance().getTime());
			} else {
				java.text.SimpleDateFormat f2 = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date d = new Date(Long.parseLong(json.getString("purchaseTime")));
				purchase_time = f2.format(d);
				var msg = "purchase time: " + purchase_time;
			}

			/**
			 * generate client key pair
			 */
			var keys = new ValueHolder<Pair<String, String>>();
			var rsa = new RsaCrypto();
			RsaCrypto.generateKeyPair(keys);
			var client_public_key = keys.getValue().getFirst();
			var client_private_key = keys.getValue().getSecond();

			/**
			 * 1st, create clear post text
			 */
			var json_clear = new JSONObject();
			json_clear.put("ORDER_ID", json.getString("orderId"));
			json_clear.put("PAKCAGE_NAME", json.getString("packageName"));
			json_clear.put("PRODUCT_ID", json.getString("productId"));
			json_clear.put("PURCHASE_DATE", purchase_time);
			json_clear.put("PURCHASE_STATUS", json.getString("purchaseState"));
			json_clear.put("DEVELOPER_PAYLOAD", (json.has("developerPayload") ? json.getString("developerPayload") : ""));
			json_clear.put("PURCHASE_TOKEN", json.getString("purchaseToken"));
			json_clear.put("CLIENT_PUBLIC_KEY", client_public_key);
			var clear_msg = "clear post text:\n" + json_clear.toString(3);

			/**
			 * request, get server public key
			 */
			String server_public_key = null;
			{
				// Without the server key nothing can be encrypted, so a failed fetch returns
				// RESULT_NETWORK_ERROR before any request body is built.
				var api_client = new ApiClient(AppState.mainActivity);
				var server_public_key_hl = new ValueHolder<String>();
				var res = api_client.loadServerPublicKey(server_public_key_hl);
				if (!res) {
					result_code = RESULT_NETWORK_ERROR;
					return result_code;
				}
				server_public_key = server_public_key_hl.getValue();
				var msg = "server_public_key=" + server_public_key;
			}

			/**
			 * 2nd, create crypto data
			 * DES-encrypt json_clear, then RSA-encrypt it in 96-char chunks
			 */
			var des_cipher = new DesCipher(AppState.settings.getDesKey());
			var data_rsa = "";
			{
				var data_des = des_cipher.encryptToHex(json_clear.toString());
				// A null from encryptToHex means DES failed; it is reported as RESULT_ERROR rather
				// than as a network error.
				if (data_des == null) {
					result_code = RESULT_ERROR;
					return result_code;
				}
				var msg = "data_des=" + data_des;
				// The hex string is cut into 96-character pieces, the last one shorter, and each
				// piece's UTF-8 bytes are RSA-encrypted separately; for 200 hex characters the
				// pieces are 0-96, 96-192 and 192-200, giving three Base64 blocks joined with no
				// separator.
				var cur_index = 0;
				var next_index = 0;
				final var step = 96;
				final var n_len = data_des.length();
				var data_rsa_temp = new ValueHolder<String>();
				while (cur_index < data_des.length()) {
					if (cur_index + step > n_len) {
						next_index = n_len;
					} else {
						next_index = cur_index + step;
					}
					var tmp = data_des.substring(cur_index, next_index);
					try {
						rsa.encryptToBase64(server_public_key, tmp.getBytes("UTF8"), data_rsa_temp);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						result_code = RESULT_ERROR;
						return result_code;
					}
					// data_rsa_temp is reused, so its value is read right after each
					// encryptToBase64 call, before the next call overwrites it.
					data_rsa = data_rsa + data_rsa_temp.getValue();
					cur_index = next_index;
				}

				msg = "data_rsa=" + data_rsa;
			}

			/**
			 * 3rd, encrypt the secret key the same way
			 */
			var data2_rsa = "";
			{
				// The secret key goes through the same DES-then-chunked-RSA scheme and is sent as
				// DATA2.
				var data2_des = des_cipher.encryptToHex(AppState.settings.getSecretKey());
				if (data2_des == null) {
					result_code = RESULT_ERROR;
					return result_code;
				}
				var cur_index = 0;
				var next_index = 0;
				final var step = 96;
				final var n_len = data2_des.length();
				var data_rsa_temp = new ValueHolder<String>();
				while (cur_index < data2_des.length()) {
					if (cur_index + step > n_len) {
						next_index = n_len;
					} else {
						next_index = cur_index + step;
					}
					var tmp = data2_des.substring(cur_index, next_index);
					try {
						rsa.encryptToBase64(server_public_key, tmp.getBytes("UTF8"), data_rsa_temp);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						result_code = RESULT_ERROR;
						return result_code;
					}
					data2_rsa = data2_rsa + data_rsa_temp.getValue();
					cur_index = next_index;
				}

				var msg = "data2_des=" + data2_des;
			}

			/**
			 * 4th, encrypt the sign key the same way
			 */
			var data3_rsa = "";
			{
				// Same scheme again for the sign key, sent as DATA3.
				var data3_des = des_cipher.encryptToHex(AppState.settings.getSignKey());
				if (data3_des == null) {
					result_code = RESULT_ERROR;
					return result_code;
				}
				var cur_index = 0;
				var next_index = 0;
				final var step = 96;
				final var n_len = data3_des.length();
				var data_rsa_temp = new ValueHolder<String>();
				while (cur_index < data3_des.length()) {
					if (cur_index + step > n_len) {
						next_index = n_len;
					} else {
						next_index = cur_index + step;
					}
					var tmp = data3_des.substring(cur_index, next_index);
					try {
						rsa.encryptToBase64(server_public_key, tmp.getBytes("UTF8"), data_rsa_temp);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						result_code = RESULT_ERROR;
						return result_code;
					}
					data3_rsa = data3_rsa + data_rsa_temp.getValue();
					cur_index = next_index;
				}

				var msg = "data3_des=" + data3_des;
			}

			/**
			 * generate post parameter
			 */
			var post_str = "";
			//STORE_ID is a fixed value
			post_str = post_str + "STORE_ID=1";
			// DATA, DATA2 and DATA3 carry the three chunked ciphertexts in the order they were
			// built.
			post_str = post_str + "&DATA=" + data_rsa;
			post_str = post_str + "&DATA2=" + data2_rsa;
			post_str = post_str + "&DATA3=" + data3_rsa;
			var post_msg = "post: " + post_str;

			var url_msg = "url: " + AppState.settings.getServerUrl() + "/api/rest/payment/charge/@coin";
			var st_msg = "st: " + AppState.serverSyncToken;
			var g_msg = "g: " + AppState.settings.getGameId();

			/**
			 * POST Verify Parameter
			 */
			{
				URL u = new URL(AppState.settings.getServerUrl() + "/api/rest/payment/charge/@coin");
				var httpConnection = ConnectionFactory.open(u);
				httpConnection.setRequestMethod("POST");
				httpConnection.setDoOutput(true);
				httpConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				// The session token and game id from AppState go in a single Cookie header as st
				// and g.
				httpConnection.setRequestProperty("Cookie",  "st=" + AppState.serverSyncToken + ";"+ "g=" + AppState.settings.getGameId());
				httpConnection.addRequestProperty("User-Agent", ApiClient.getUserAgent());
				httpConnection.connect();
				// The writer is closed before getResponseCode is read, so the whole body is sent
				// first.
				var osw = new OutputStreamWriter(httpConnection.getOutputStream(), "UTF-8");
				osw.write(post_str);
				osw.close();
				var responseCode = httpConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					var inputStream = httpConnection.getInputStream();
					var rd = new BufferedReader(new InputStreamReader(inputStream));
					var str = "";
					String new_line = null;
					// Lines are joined without their line breaks, leaving one JSON text for
					// parsing.
					while ( (new_line = rd.readLine()) != null ) {
						str = str + new_line;
					}
					rd.close();
					var recv_json = new JSONObject(str);
					var recv_tmp = recv_json.getString("data");
					// The reply's data field is split into 256-character Base64 pieces, each
					// RSA-decrypted with the client private key and turned into a String with the
					// platform default charset; the joined hex text is then DES-decrypted, so 512
					// characters of data give two RSA blocks.
					var cur_index = 0;
					var next_index = 0;
					final var step = 256;
					final var n_len = recv_tmp.length();
					var data_des_temp = new ValueHolder<byte[]>();
					var data_des = "";

					while (cur_index < recv_tmp.length()) {
						if (cur_index + step > n_len) {
							next_index = n_len;
						} else {
							next_index = cur_index + step;
						}
						var tmp2 = recv_tmp.substring(cur_index, next_index);
						rsa.decryptFromBase64(client_private_key, tmp2, data_des_temp);
						data_des = data_des + new String(data_des_temp.getValue());
						cur_index = next_index;
					}

					data_des = des_cipher.decryptFromHex(data_des);
					if (data_des == null) {
						result_code = RESULT_ERROR;
						return result_code;
					}

					var json_result = new JSONObject(data_des);
					// Only a result value of "false" counts as a failed purchase; any other value
					// yields 0.
					if (json_result.getString("result").equals("false")) {
						result_code = RESULT_FAILED;
					} else {
						result_code = 0;
					}
				} else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
					result_code = RESULT_FORBIDDEN;
				} else {
					result_code = RESULT_NETWORK_ERROR;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result_code = RESULT_ERROR;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result_code = RESULT_NETWORK_ERROR;
		} catch (IOException e) {
			e.printStackTrace();
			result_code = RESULT_NETWORK_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			result_code = RESULT_NETWORK_ERROR;
		}

		return result_code;
	}
}
