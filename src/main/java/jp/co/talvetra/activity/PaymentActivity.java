/*
 * Lists the coin packs in PACKS as buttons and starts a purchase for the chosen one through
 * GameWebBridge.pay. When PurchaseActivity returns, onActivityResult clears AppState.finished and
 * saves the receipt and signature to the settings before running PurchaseVerifyTask. The callback
 * keeps the receipt on a forbidden or network result. Otherwise it clears the stored receipt, and
 * only a successful check finishes with RESULT_OK and the pack's coin count in add_coin.
 */
package jp.co.talvetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.talvetra.api.MapCallback;
import jp.co.talvetra.api.PurchaseVerifyTask;
import jp.co.talvetra.bbs.GameWebBridge;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.core.DialogHelper;

/**
 * コインショップ
 * ・パックを選ぶと GameWebBridge.pay (年齢認証つき) → PurchaseActivity の順に購入する
 * ・購入の結果はこの画面に返り、PurchaseVerifyTask でサーバに確認してから
 *   加算したコイン数を add_coin で返す (RESULT_OK)
 * ・購入せずに閉じたときはコインを返さない (RESULT_CANCELED)
 */
public class PaymentActivity extends Activity {
	public static final int REQUEST_CODE = 3;

	/** sku, 表示名, コイン数 */
	static final String[][] PACKS = {
		{"talvetra.coin100", "コイン100枚", "100"},
		{"talvetra.coin500", "コイン500枚", "500"},
		{"talvetra.coin1200", "コイン1200枚", "1200"},
	};

	private GameWebBridge bridge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("activity_payment", "layout", getPackageName()));
		// pay の確認ダイアログも PurchaseActivity の結果もこの画面に来る
		bridge = new GameWebBridge(this, AppState.audioPlayer);

		LinearLayout list = (LinearLayout) findViewById(getResources().getIdentifier("payment_list", "id", getPackageName()));
		// One button per pack, in PACKS order; the final loop variable lets each listener read its
		// own sku and name.
		for (final String[] pack : PACKS) {
			Button button = new Button(this);
			button.setText(pack[1]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bridge.pay(pack[0], pack[1], false, "");
				}
			});
			list.addView(button);
		}
	}

	/** 購入されたパックのコイン数 */
	static int coinsOf(String info) {
		// Example: info {"productId":"talvetra.coin500"} matches the second pack and returns 500.
		// An unknown sku, a missing productId or broken JSON all return 0.
		try {
			String sku = new JSONObject(info).getString("productId");
			for (String[] pack : PACKS) {
				if (pack[0].equals(sku)) {
					return Integer.parseInt(pack[2]);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for any other request code are left alone.
		if (requestCode != PurchaseActivity.REQUEST_CODE) {
			return;
		}
		// MainActivity と同じく、結果が返れば購入中フラグを下ろす
		AppState.finished = false;
		final String info = data == null ? null : data.getStringExtra("info");
		// A cancelled purchase or a result without info touches no settings and keeps this screen
		// open, so another pack can be chosen.
		if (resultCode != RESULT_OK || info == null) {
			return;
		}

		// 確認の前にレシートを保存する (途中で止まっても次の起動時に確認される)
		AppState.settings.setReceipt(info);
		AppState.settings.setSignature(data.getStringExtra("signature"));
		AppState.settings.savePreferences();

		new PurchaseVerifyTask(new MapCallback() {
			@Override
			public Map execute(Map m) {
				// The value is cast and unboxed, so the map must carry an Integer under retCode.
				int result = (Integer) m.get("retCode");
				if (result == PurchaseVerifyTask.RESULT_FORBIDDEN || result == PurchaseVerifyTask.RESULT_NETWORK_ERROR) {
					// レシートは残し、次にゲーム画面を読み込んだときにもう一度確認する
					new DialogHelper(PaymentActivity.this).showMessageDialog("エラー", "通信に失敗しました。");
					return null;
				}
				// Reached on success and on any other server verdict; clearing the receipt keeps
				// it from being checked again at a later start.
				AppState.settings.setReceipt("");
				AppState.settings.setSignature("");
				AppState.settings.savePreferences();
				if (result != PurchaseVerifyTask.RESULT_SUCCESS) {
					new DialogHelper(PaymentActivity.this).showMessageDialog("エラー", "購入レシートが不正です。");
					return null;
				}
				Intent ret = new Intent();
				// coinsOf reads the sku from the same info that was verified; an unrecognised sku
				// gives 0 coins.
				ret.putExtra("add_coin", coinsOf(info));
				setResult(RESULT_OK, ret);
				// finish hands the add_coin result back to whichever screen started this one for a
				// result.
				finish();
				return null;
			}
		}).execute(info);
	}
}
