package jp.co.talvetra.activity;

import android.app.Activity;

/**
 * コインショップ
 */
public class PaymentActivity extends Activity {
	public static final int REQUEST_CODE = 3;
}
