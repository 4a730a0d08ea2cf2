// Stand-in for the in-app billing helper library's Purchase (no Google Play billing here).
// Built from the purchase JSON and its signature; reads sku, token and payload out of the JSON.
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String token;
	private final String developerPayload;

	/**
	 * @param jsonPurchaseInfo the purchase data, e.g. {"productId":"...","purchaseToken":"...","developerPayload":"..."}
	 * @param signature the signature of jsonPurchaseInfo
	 */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		// A missing productId throws JSONException here, while the helper library reads it with
		// optString and also takes the token from "token" before "purchaseToken".
		this.sku = o.getString("productId");
		this.token = o.optString("purchaseToken", "");
		this.developerPayload = o.optString("developerPayload", "");
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
