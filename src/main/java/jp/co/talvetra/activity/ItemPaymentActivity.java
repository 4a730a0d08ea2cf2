/*
 * Shows an item purchase page from item_payment.html and lets its scripts drive the purchase
 * through methods exposed as activity_api. onCreate reads the item details and the user's coin
 * balance from the launching intent's extras. Once the page finishes loading, they are pushed into
 * it through its setItem, setUserCoin and updateUi functions. From the page the user can buy more
 * coins in PaymentActivity, cancel, or confirm; confirming calls callback_url, then loads
 * endpoint_url in AppState.webView and closes this screen.
 */
package jp.co.talvetra.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import jp.co.talvetra.api.MapCallback;
import jp.co.talvetra.core.AppState;

/**
 * Item payment activity, shows item_payment.html in a WebView
 */
public class ItemPaymentActivity extends Activity {
	public static int REQUEST_CODE = 39423492;  
    private Dialog dlg;
	WebView mWebView;
	int user_coin = 0;
	String title = "";
	int price = 0;
	int quantity = 0;
	String description = "";
	String img_url = "";
	private String payment_id = "";
	String callback_url = "";
	String endpoint_url = "";

	/**
	 * Escapes a value for use inside a double-quoted JavaScript string literal
	 */
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the escapes added afterwards are not doubled again;
		// e.g. a title a"b becomes a\"b and stays one JavaScript string.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	private void initView() {
        mWebView = (WebView) findViewById(getResources().getIdentifier("webView1", "id", getPackageName()));
        
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
				// Runs after every page load. price, quantity and user_coin are ints and need no
				// escaping, while the three strings go through escapeJs so quotes or newlines
				// cannot break the injected call.
				mWebView.loadUrl("javascript: setItem(\"" + escapeJs(title) + "\", \"" + price + "\",\"" + quantity + "\",\"" + escapeJs(description) + "\",\"" + escapeJs(img_url) + "\");");
				mWebView.loadUrl("javascript: setUserCoin(\"" + user_coin + "\");");
				mWebView.loadUrl("javascript: updateUi();");
            }
        });


        mWebView.loadUrl("file:///android_asset/item_payment.html");

        mWebView.addJavascriptInterface(this, "activity_api");
	}

	/**
	 * Called by the page's script; the result comes back through onActivityResult under
	 * PaymentActivity.REQUEST_CODE.
	 */
	public void jsBuyCoin() {
        Intent intent = new Intent(ItemPaymentActivity.this, PaymentActivity.class);
		startActivityForResult(intent, PaymentActivity.REQUEST_CODE);
	}

	public void jsCancel() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("is_cancel", 1);
		intent.putExtras(bundle);
		// A cancel is reported as RESULT_OK with is_cancel set to 1, so the caller tells it apart
		// by the extra, not the result code; the back key sends the same result.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	

	public void jsConfirm() {
        // JavaScript interface methods are called off the UI thread, while the dialog and
        // AsyncTask.execute need the UI thread, hence runOnUiThread.
        runOnUiThread(new Runnable() {
            public void run() {
				if(!dlg.isShowing()) {
					dlg.show();
				}

				// The callback ignores the response map, so the main WebView is sent to
				// endpoint_url and this screen closes whether or not the GET to callback_url
				// succeeded.
				new HttpGetTask(callback_url, new MapCallback() {
					public Map execute(Map m) {
						AppState.webView.loadUrl(endpoint_url);
						dlg.dismiss();
						finish();
						return null;
					}
				}).execute();
            }
        });
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == PaymentActivity.REQUEST_CODE && resultCode == RESULT_OK){
			Bundle extras = data.getExtras();
			if (extras != null) {
				int add_coin = extras.getInt("add_coin");
				// The balance is added locally, e.g. 100 coins plus an add_coin of 50 gives 150,
				// and the page is redrawn with the new value without reloading.
				user_coin += add_coin;
				mWebView.loadUrl("javascript: setUserCoin(\"" + user_coin + "\");");
				mWebView.loadUrl("javascript: updateUi();");
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If we've been killed and restarted, close and go back to the start
		if (savedInstanceState != null && savedInstanceState.containsKey("ACTIVITY_CREATED"))
			finish();
		Bundle extras = this.getIntent().getExtras();
		
		// getExtras is used without a null check, so this activity must be started with extras; a
		// missing int key reads as 0.
		user_coin = extras.getInt("user_coin");
		title = extras.getString("title");
		price = extras.getInt("price");
		quantity = extras.getInt("quantity");
		description = extras.getString("description");
		img_url = extras.getString("img_url");

		payment_id =  extras.getString("payment_id");
		callback_url = extras.getString("callback_url");
		endpoint_url = extras.getString("endpoint_url");
		
        setContentView(getResources().getIdentifier("activity_item_payment", "layout", getPackageName()));
        
		//Set Dialog Init
		dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(getResources().getIdentifier("custom_progress", "layout", getPackageName()));
		dlg.setCancelable(false);

        initView();
        
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
	
	/**
	*go back
	**/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("is_cancel", 1);
			intent.putExtras(bundle);
			setResult(Activity.RESULT_OK, intent);
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
    

	// ----------------------------------------------------------------------------
	/**
	 * Restores the instance data
	 * 
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves out the instance data
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt("ACTIVITY_CREATED", 1);
	}

}
