/*
 * The positive button of the purchase confirmation. It packs the action "buy", the purchase key,
 * the SKU and the callback into extras and starts PurchaseActivity for a result.
 */
package jp.co.talvetra.bbs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.co.talvetra.activity.PurchaseActivity;

final class PurchaseStartListener implements DialogInterface.OnClickListener {
    /**
     * The purchase key, taken from AppState.settings when the confirmation dialog was built.
     */
    private final String key;
    private final String sku;
    private final String callback;
    private GameWebBridge bridge = null;

    PurchaseStartListener(GameWebBridge bridge, String sku, String key, String callback) {
        this.sku = sku;
        this.key = key;
        this.callback = callback;
        this.bridge = bridge;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String log = "sku: " + sku;
        Intent intent = new Intent(bridge.activity, PurchaseActivity.class);
        Bundle extraBundle = new Bundle();
        extraBundle.putString("action", "buy");
        extraBundle.putString("key", key);
        extraBundle.putString("sku", sku);
        extraBundle.putString("callback", callback);
        intent.putExtras(extraBundle);
        // The outcome arrives in the bridge Activity's onActivityResult under
        // PurchaseActivity.REQUEST_CODE, not in this listener.
        bridge.activity.startActivityForResult(intent, PurchaseActivity.REQUEST_CODE);
    }
}
