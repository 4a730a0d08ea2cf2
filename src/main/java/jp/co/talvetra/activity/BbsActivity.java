/*
 * Hosts the bulletin board page bbs.html from assets in a JavaScript-enabled WebView and exposes a
 * BbsManager to its scripts under the name page. onSaveInstanceState writes an ACTIVITY_CREATED
 * marker, and onCreate finishes when it sees that marker, so a restored instance is closed rather
 * than rebuilt. The back key walks the WebView's history before falling back to the normal
 * activity behaviour.
 */
package jp.co.talvetra.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.talvetra.bbs.BbsManager;

/**
 * Bulletin board activity, shows bbs.html in a WebView
 */
public class BbsActivity extends Activity {
	WebView mWebView;
    private BbsManager bbsManager;
	
	private void initView() {
        mWebView = (WebView) findViewById(getResources().getIdentifier("webView1", "id", getPackageName()));
        
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
            }
        });
        
        
        mWebView.setVerticalScrollbarOverlay(true);

        // bbs.htmlをassetフォルダから直接読み込む
        mWebView.loadUrl("file:///android_asset/bbs.html");

        // BbsManagerインスタンスを渡す
        bbsManager = new BbsManager(this, mWebView);
        // The page's scripts reach BbsManager through the global name page; the manager also holds
        // mWebView.
        mWebView.addJavascriptInterface(bbsManager, "page");
        
        mWebView.setBackgroundColor(Color.WHITE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If we've been killed and restarted, close and go back to the start
		if (savedInstanceState != null && savedInstanceState.containsKey("ACTIVITY_CREATED"))
			finish();
        setContentView(getResources().getIdentifier("activity_bbs", "layout", getPackageName()));
        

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
			
			// While the WebView has history, back moves one page and is handled here; on the first
			// page it goes to super, which closes the activity.
			if(mWebView.canGoBack()){
				mWebView.goBack();
				return false;
			}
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
		// Any saved state from this activity carries this key, and onCreate uses it to finish the
		// restored instance.
		bundle.putInt("ACTIVITY_CREATED", 1);
	}

}
