/*
 * Hosts the game's WebView inside a native frame: a header image and a footer image, each scaled
 * to screen width, sit above and below the web view, and taps on them are turned into game URLs
 * taken from the settings. All shared state lives in static AppState fields that onCreate fills
 * first (settings, activity, handler, web view), so the static helpers here and the callbacks they
 * register rely on onCreate having run. The initialize task runs a SyncTask, then a DownloadTask,
 * and only then configures the web view, POSTs the game page and attaches the JavaScript bridge.
 * Purchase receipts are saved to settings before verification and cleared once a definite verdict
 * arrives. A self-restarting countdown timer checks the game session and calls AppState.showSplash
 * when the check fails.
 */
package jp.co.talvetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.service.MarketService;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.talvetra.api.DownloadTask;
import jp.co.talvetra.api.HttpRequestTask;
import jp.co.talvetra.api.MapCallback;
import jp.co.talvetra.api.PurchaseVerifyTask;
import jp.co.talvetra.api.SyncTask;
import jp.co.talvetra.api.VoidCallback;
import jp.co.talvetra.bbs.GameWebBridge;
import jp.co.talvetra.clock.ClockRenderer;
import jp.co.talvetra.core.ApiClient;
import jp.co.talvetra.core.AppSettings;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.core.CountDownTimerBase;
import jp.co.talvetra.core.DialogHelper;
import jp.co.talvetra.core.GameWebViewClient;
import jp.co.talvetra.util.StringUtils;

public class MainActivity extends Activity {


	/**
	 * Holds the activity for the anonymous purchase callbacks below, where a bare this would refer
	 * to the callback object instead.
	 */
	Activity activity = this;

	/**
	 * Name under which the GameWebBridge is exposed to page JavaScript through
	 * addJavascriptInterface.
	 */
	private static final String PUBLIC_API_NAME = "api";
	/**
	 * Built in onCreate only on the path where no user name is stored.
	 */
	private Dialog dlg;

	/**
	 * Options menu item ids, passed to menu.add and matched in onOptionsItemSelected;
	 * GAME_BACK_SELECT is matched there but never added to the menu.
	 */
	public static class gameMenu{
		public static final int GAME_REFRESH_SELECT = 0;
		public static final int GAME_SETTING_SELECT = 1;
		public static final int GAME_EXIT_SELECT = 2;
		public static final int GAME_BACK_SELECT = 3;
	}

	/**
	 * The nested callbacks fix the order: the download starts only after the sync task's callback
	 * runs, and the web view is set up and the game page requested only after the download's
	 * callback runs. AppState.mainActivity must already be set, so this may be called only after
	 * onCreate.
	 */
	public static SyncTask createInitializeTask(){
		return new SyncTask(AppState.mainActivity, new VoidCallback(){
			@Override
			public void execute() {
				DownloadTask downloadTask = new DownloadTask(AppState.mainActivity, new VoidCallback(){
					@Override
					public void execute() {
						CharSequence text = "ログインしました。";
						int duration = 2000;
						Toast toast = Toast.makeText(AppState.mainActivity, text, duration);
						toast.show();

						// Installs the web view client and chrome client before the POST, so the
						// first game page load already goes through GameWebViewClient.
						setWebViewSetting();
						// a new login: the new page's cookie brings the session
						AppState.gameSessionId = "";
						// The form body carries the sync token plus the web view's current pixel
						// size; for a web view 720 wide and 1018 high it reads
						// st=<token>&width=720&height=1018.
						byte[] postData = ("st=" + AppState.serverSyncToken + "&width=" + AppState.webView.getWidth() + "&height=" + AppState.webView.getHeight()).getBytes();
						AppState.webView.postUrl(AppState.settings.getGameUrl(), postData);
						// Registers the bridge, replacing any earlier one under the same name, and
						// publishes it to AppState.gameBridge, which onKeyDown and
						// onPrepareOptionsMenu read.
						createJavascriptApi();

						// Clearing the flag lets the back key and the reload and exit menu items
						// work again.
						AppState.splashRequested = false;
					}
				});
				downloadTask.execute();
			}
		});
	}

    /**
     * Splits the header image into equal-width slots, one per configured top action, and turns the
     * slot under the tap into a 1-based key. With a 720 px web view and 4 actions each slot is 180
     * px, so x = 400 gives 400 / 180 = 2, plus 1, which looks up key "3". The action map must not
     * be empty, because its size is the divisor; y is ignored.
     */
    final void topMenuClick(int x, int y){

        int numOfMenus = AppState.settings.getTopMenuActions().size();
        int result = x / (AppState.webView.getWidth() / numOfMenus) + 1;
        String url = AppState.settings.getTopMenuActions().get(String.valueOf(result));
        // A missing or empty action for the slot means the tap does nothing.
        if(!(url==null||url.equals(""))){
            // Substitutes the {server_url} and {ses} placeholders; the session id is empty right
            // after a new login, so {ses} then becomes an empty string.
            url = url.replaceAll("\\{server_url\\}", AppState.settings.getGameUrl()).replaceAll("\\{ses\\}", AppState.gameSessionId);
            // Plays the click sound through the page's jsapi and navigates in the same script, so
            // the sound starts before the page changes.
            AppState.webView.loadUrl("javascript:jsapi.playSe('9003-017-B',function(playId){}); location.href='"+url+"';");
        }
    }

	/**
	 * Same slot arithmetic as topMenuClick, but during battle the URL comes from the battle action
	 * map; the slot width is always computed from the size of the regular bottom action map.
	 */
	final void bottomMenuClick(int x, int y){

		int numOfMenus = AppState.settings.getBottomMenuActions().size();
		int result = x / (AppState.webView.getWidth() / numOfMenus) + 1;

		String url;
		if(AppState.battleOpen){
			url = AppState.settings.getBottomMenuBattleActions().get(String.valueOf(result));
		} else{
			url = AppState.settings.getBottomMenuActions().get(String.valueOf(result));
		}

		if(!(url==null||url.equals(""))){
			url = url.replaceAll("\\{server_url\\}", AppState.settings.getGameUrl()).replaceAll("\\{ses\\}", AppState.gameSessionId);
			AppState.webView.loadUrl("javascript:jsapi.playSe('9003-017-B',function(playId){}); location.href='"+url+"';");
		}
	}

	/**
	 * Must run after the web view exists and AppState.audioPlayer is set, since the bridge is
	 * built with both.
	 */
	static void createJavascriptApi(){
		GameWebBridge webBridge = new GameWebBridge(AppState.mainActivity, AppState.audioPlayer);
		AppState.webView.addJavascriptInterface(webBridge, PUBLIC_API_NAME);
		AppState.gameBridge = webBridge;
	}


	/**
	 * Installs the web view client, the chrome client and the web settings on AppState.webView;
	 * the initialize task calls it just before it loads the game page.
	 */
	static void setWebViewSetting(){
		AppState.webView.setWebViewClient(new GameWebViewClient(AppState.mainActivity, new VoidCallback(){
			@Override
			public void execute() {
				// The wait dialog stays up while a stored receipt is checked, and every branch
				// below dismisses it and hides the splash.
				final DialogHelper dialogHelper = new DialogHelper(AppState.mainActivity);
				dialogHelper.getWaitDialog().setTitle("通信中...");
				// Showing a dialog for a finishing activity is skipped, and the same check guards
				// every dismiss.
				if(!AppState.mainActivity.isFinishing()) dialogHelper.getWaitDialog().show();

                // A non-empty receipt here is one saved by onActivityResult whose verification
                // never ended in success or rejection, so it is checked again now.
                final String receipt = AppState.settings.getReceipt();
                if (!receipt.equals("")) {
                    PurchaseVerifyTask verifyTask = new PurchaseVerifyTask(new MapCallback(){
						@Override
						public Map execute(Map data) {
							final int result = (Integer)data.get("retCode");
							// Success and outright rejection both end the purchase, so the stored
							// receipt and signature are cleared and saved.
							if(result==0){
								AppState.settings.setReceipt("");
								AppState.settings.setSignature("");
								AppState.settings.savePreferences();

							}else if(result==PurchaseVerifyTask.RESULT_FAILED||result==PurchaseVerifyTask.RESULT_ERROR){
								AppState.settings.setReceipt("");
								AppState.settings.setSignature("");
								AppState.settings.savePreferences();
							}else if(result==PurchaseVerifyTask.RESULT_FORBIDDEN){
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(AppState.mainActivity);
								alertDialog.setTitle("エラー");
								alertDialog.setMessage("通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
								alertDialog.setPositiveButton("はい",new AlertDialog.OnClickListener(){
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										AppState.mainActivity.finish();
										System.exit(0);
									}});

								alertDialog.setOnKeyListener(new AlertDialog.OnKeyListener() {
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										switch (keyCode) {
											case KeyEvent.KEYCODE_BACK:
											case KeyEvent.KEYCODE_SEARCH:
												return true;

											default:
												return false;
										}
									}
								});

								AlertDialog alert = alertDialog.create();
								alert.setCanceledOnTouchOutside(false);
								alert.show();

							}else if(result==PurchaseVerifyTask.RESULT_NETWORK_ERROR){
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(AppState.mainActivity);
								alertDialog.setTitle("エラー");
								alertDialog.setMessage("通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
								alertDialog.setPositiveButton("はい",new AlertDialog.OnClickListener(){
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										AppState.mainActivity.finish();
										System.exit(0);
									}});

								alertDialog.setOnKeyListener(new AlertDialog.OnKeyListener() {
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										switch (keyCode) {
											case KeyEvent.KEYCODE_BACK:
											case KeyEvent.KEYCODE_SEARCH:
												return true;

											default:
												return false;
										}
									}
								});

								AlertDialog alert = alertDialog.create();
								alert.setCanceledOnTouchOutside(false);
								alert.show();
							}

							if(!AppState.mainActivity.isFinishing()) dialogHelper.getWaitDialog().dismiss();
							AppState.hideSplash();
							return null;
						}
                    }
                    );
                    verifyTask.execute(receipt);
                }else{
					// With no pending receipt the wait dialog is dismissed at once and the splash
					// hidden.
					if(!AppState.mainActivity.isFinishing()) dialogHelper.getWaitDialog().dismiss();
					AppState.hideSplash();
				}
			}
		}));
		AppState.webView.setWebChromeClient(new WebChromeClient(){
			long starttime = 0;

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

				if(message!=null&&message.length()!=0){
					new DialogHelper(AppState.mainActivity).showMessageDialog("メッセージ", message);
					result.cancel();

					return true;
				}
				return false;

			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

			}

			@Override
			public void onReceivedTitle(WebView view, String title){
				super.onReceivedTitle(view, title);

				if(title.indexOf("404")>=0){
					AppState.webView.setVisibility(View.INVISIBLE);
					ImageView menuView = (ImageView)AppState.mainActivity.findViewById(AppState.mainActivity.getResources().getIdentifier("bottomMenu", "id", AppState.mainActivity.getPackageName()));
					menuView.setVisibility(View.INVISIBLE);
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(AppState.mainActivity);
					alertDialog.setTitle("通信エラー");
					alertDialog.setMessage("画面を表示できませんでした。\nトップページに移動しますか？");
					alertDialog.setCancelable(false);
					alertDialog.setPositiveButton("トップページへ",	new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Loads the game URL and sets showWebViewOnLoad so the hidden web view
							// can be shown again once that page has loaded.
							AppState.webView.loadUrl(AppState.settings.getGameUrl());
							AppState.showWebViewOnLoad = true;
						}
					});
					alertDialog.setNegativeButton("終了", new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AppState.mainActivity.finish();
						}
					});

					AlertDialog alert = alertDialog.create();
					alert.show();
				}
			}
		});
		// Replaces the default user agent, which onCreate saved in AppState.userAgent before this
		// runs.
		AppState.webView.getSettings().setUserAgentString(ApiClient.getUserAgent());
		AppState.webView.getSettings().setJavaScriptEnabled(true);
		AppState.webView.setVerticalScrollbarOverlay(true);

		WebSettings webSettings = AppState.webView.getSettings();
		webSettings.setPluginsEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);


	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// 戻るボタン
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if(AppState.splashRequested) {
					return true;
				}
				break;
			default:
			}
		}
		return super.dispatchKeyEvent(event);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == PurchaseActivity.REQUEST_CODE){
            Bundle extras = data.getExtras();
            final String callback = extras.getString("callback");
            if(resultCode == RESULT_OK){

			    final String info = extras.getString("info");
                String signature = extras.getString("signature");
                if(info!=null){

                    // The receipt is saved before verification, so if the app stops mid-check, the
                    // web view client's callback finds it and verifies it again.
                    AppState.settings.setReceipt(info);
                    AppState.settings.setSignature(signature);
                    AppState.settings.savePreferences();

                    PurchaseVerifyTask verifyTask = new PurchaseVerifyTask(new MapCallback(){
						@Override
						public Map execute(Map data) {
							final int result = (Integer)data.get("retCode");
							AppState.finished = false;
							String pBuy = "isBuying: " + AppState.finished;
							// retCode 0 clears the stored receipt and calls the page callback with
							// 1 and the receipt, for example cb(1, '<info>').
							if(result==0){
								AppState.settings.setReceipt("");
								AppState.settings.setSignature("");
								AppState.settings.savePreferences();
								AppState.webView.loadUrl("javascript:"+callback+"(1, '"+info+"');");
							}else if( (result == PurchaseVerifyTask.RESULT_FAILED)||(result == PurchaseVerifyTask.RESULT_ERROR))
                            {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
								alertDialog.setTitle("エラー");
								alertDialog.setMessage("購入レシートが不正です。");
								alertDialog.setPositiveButton("閉じる",null);

								alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										switch (keyCode) {
											case KeyEvent.KEYCODE_BACK:
											case KeyEvent.KEYCODE_SEARCH:
												return true;

											default:
												return false;
										}
									}
								});

								AlertDialog alert = alertDialog.create();
								alert.setCanceledOnTouchOutside(false);
								alert.show();
                                AppState.settings.setReceipt("");
                                AppState.settings.setSignature("");
                                AppState.settings.savePreferences();
                                AppState.webView.loadUrl("javascript:"+callback+"(0, '"+info+"');");
                            }else if(result==PurchaseVerifyTask.RESULT_FORBIDDEN){
								
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
								alertDialog.setTitle("エラー");
								alertDialog.setMessage("ユーザはログアウトされた。今自動的に再起動する。");
								
								alertDialog.setPositiveButton("はい",new AlertDialog.OnClickListener(){
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										AppState.audioPlayer.stopBgm();
										AppState.showSplash();
									}});

								alertDialog.setOnKeyListener(new AlertDialog.OnKeyListener() {
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										switch (keyCode) {
											case KeyEvent.KEYCODE_BACK:
											case KeyEvent.KEYCODE_SEARCH:
												return true;

											default:
												return false;
										}
									}
								});

								AlertDialog alert = alertDialog.create();
								alert.setCanceledOnTouchOutside(false);
								alert.show();
                            }else if(result==PurchaseVerifyTask.RESULT_NETWORK_ERROR){
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
								alertDialog.setTitle("エラー");
								alertDialog.setMessage("通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");

								alertDialog.setPositiveButton("はい",new AlertDialog.OnClickListener(){
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										activity.finish();
										System.exit(0);
									}});

								alertDialog.setOnKeyListener(new AlertDialog.OnKeyListener() {
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										switch (keyCode) {
											case KeyEvent.KEYCODE_BACK:
											case KeyEvent.KEYCODE_SEARCH:
												return true;

											default:
												return false;
										}
									}
								});

								AlertDialog alert = alertDialog.create();
								alert.setCanceledOnTouchOutside(false);
								alert.show();
                            }
							return null;
						}
                    }
                    );

                    // Runs the verification asynchronously; the callback above handles every
                    // outcome.
                    verifyTask.execute(info);

                }else{
					// A result without receipt info, and any result other than OK, is reported to
					// the page as 0 with an empty receipt.
					AppState.webView.loadUrl("javascript:"+callback+"(0, '');");
					AppState.finished = false;
					String qBuy = "isBuying: " + AppState.finished;
				}

            }else{
                AppState.webView.loadUrl("javascript:"+callback+"(0, '');");
				AppState.finished = false;
				String wBuy = "isBuying: " + AppState.finished;
            }

        }else if(requestCode == ItemPaymentActivity.REQUEST_CODE){
            if(resultCode == RESULT_OK){
                Bundle extras = data.getExtras();
                if(extras.containsKey("is_cancel")){
                    if (extras.getInt("is_cancel") == 1) {
                        AppState.webView.loadUrl("javascript:history.back();");
                    }
                }
            }
        }

    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Static fields keep their values across activity instances, so the splash flag is reset
		// first and AppState is pointed at this instance before any helper reads it.
		AppState.splashRequested = false;

		AppState.settings = new AppSettings(this);
		AppState.mainActivity = this;
		AppState.handler = new Handler();
		// Layout and view ids are looked up by name at run time, so renaming them in the resources
		// breaks these lookups without a compile error.
		setContentView(getResources().getIdentifier("activity_main", "layout", getPackageName()));

		AppState.webView = (WebView) findViewById(getResources().getIdentifier(
				"webView1", "id", getPackageName()));
		// Saves the web view's own user agent before setWebViewSetting replaces it.
		AppState.userAgent=AppState.webView.getSettings().getUserAgentString();

		PackageInfo packageInfo;
		// If the package lookup fails, the trace is printed and the version fields keep their
		// previous values.
		try{
			packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0 );
			AppState.version=packageInfo.versionName;
			AppState.versionCode=packageInfo.versionCode;

		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}

		AppState.webView.getSettings().setAppCacheEnabled(true);
		// 1024*1024*8 bytes is the app cache size limit.
		AppState.webView.getSettings().setAppCacheMaxSize(1024*1024*8); // 8MB

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width=displayMetrics.widthPixels;
		int height=displayMetrics.heightPixels;
		AppState.displayWidth = width;
		AppState.displayHeight = height;
		
		AssetManager assets = getResources().getAssets();
		InputStream stream;
		int topMenuHeight;
		int bottomMenuHeight;
		try {
			// The header and footer images come from assets, using the battle variants while
			// battleOpen is set.
			if(AppState.battleOpen){
				stream = assets.open(AppState.settings.getTopMenuBattleImageFile());
			}else{
				stream = assets.open(AppState.settings.getTopMenuImageFile());
			}
			
			ImageView imageView = (ImageView) findViewById(getResources().getIdentifier("headerMenu", "id", getPackageName()));
			
			
	        Bitmap bmpLogo = BitmapFactory.decodeStream(stream);
	        stream.close();
	        // Scales the image to the screen width while keeping its aspect ratio: a 640x100 image
	        // on a 720 px screen gives 720 / 640 = 1.125 and 1.125 * 100 = 112.5, truncated to a
	        // header height of 112.
	        Double a=Double.parseDouble(String.valueOf(width));
	        Double b=Double.parseDouble(String.valueOf(bmpLogo.getWidth()));
	        Double c=a/b;
	        Double d=Double.parseDouble(String.valueOf(bmpLogo.getHeight()));
	        Double e=c*d;
	        topMenuHeight=e.intValue();
	        imageView.setImageBitmap(bmpLogo);
	        imageView.invalidate();

	        if(AppState.battleOpen){
				stream = assets.open(AppState.settings.getBottomMenuBattleImageFile());
			}else{
				stream = assets.open(AppState.settings.getBottomMenuImageFile());
			}
			imageView = (ImageView) findViewById(getResources().getIdentifier("bottomMenu", "id", getPackageName()));
			
			
	        bmpLogo = BitmapFactory.decodeStream(stream);
	        stream.close();
	        a=Double.parseDouble(String.valueOf(width));
	        b=Double.parseDouble(String.valueOf(bmpLogo.getWidth()));
	        c=a/b;
	        d=Double.parseDouble(String.valueOf(bmpLogo.getHeight()));
	        e=c*d;
	        
	        bottomMenuHeight=e.intValue();
	        imageView.setImageBitmap(bmpLogo);
	        imageView.invalidate();
		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
			return;
		}

	        // The header is laid out at the top of the FrameLayout at full width and its scaled
	        // height.
	        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, topMenuHeight);
			ImageView imageView = (ImageView) findViewById(getResources().getIdentifier("headerMenu", "id", getPackageName()));
			imageView.setLayoutParams(layoutParams);
	        // Only ACTION_UP triggers the menu; returning false passes the event on to the view
	        // itself.
	        imageView.setOnTouchListener(new View.OnTouchListener() {

	          @Override
	          public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) {
	            case MotionEvent.ACTION_UP:
	            	topMenuClick((int)event.getX(), (int)event.getY());
	              break;
	            case MotionEvent.ACTION_DOWN:
	              break;
	            }
	            return false;
	          }

	        });

	        // An ImageView is not clickable by default; setting a click listener makes it
	        // clickable, so it keeps receiving the gesture after ACTION_DOWN and the touch
	        // listener gets the ACTION_UP.
	        imageView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
				}

	        });
			
			
			// insert component into FrameLayout
			int webViewSize=height-topMenuHeight-bottomMenuHeight;
			// The web view gets whatever height the two images leave: a 1280 px screen with a 112
			// px header and a 150 px footer gives 1018 px, placed just below the header.
			layoutParams = new FrameLayout.LayoutParams(width, webViewSize);
			layoutParams.topMargin = topMenuHeight;
			
			View v = findViewById(getResources().getIdentifier("webView1", "id", getPackageName()));
			v.setLayoutParams(layoutParams);


			layoutParams = new FrameLayout.LayoutParams(width, bottomMenuHeight);
			// The footer starts where the web view ends, so the three views stack without
			// overlapping.
			layoutParams.topMargin = webViewSize+topMenuHeight;
			layoutParams.gravity = Gravity.NO_GRAVITY;
			imageView = (ImageView) findViewById(getResources().getIdentifier("bottomMenu", "id", getPackageName()));
			imageView.setLayoutParams(layoutParams);
			
	        imageView.setOnTouchListener(new View.OnTouchListener() {

	          @Override
	          public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) {
	            case MotionEvent.ACTION_UP:
	            	bottomMenuClick((int)event.getX(), (int)event.getY());
	              break;
	            case MotionEvent.ACTION_DOWN:
	              break;
	            }
	            return false;
	          }
	        });

	        
	        imageView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
				}

	        });
	        
			
			
			
			
			imageView = (ImageView) findViewById(getResources().getIdentifier("imageViewDraw", "id", getPackageName()));
			// This overlay covers the whole display.
			layoutParams = new FrameLayout.LayoutParams(AppState.displayWidth, AppState.displayHeight);
			imageView.setLayoutParams(layoutParams);
			
			// The clock is created and shows the placeholder time before any real value arrives.
			AppState.clock=new ClockRenderer();

			TextView remaintext = (TextView) findViewById(getResources().getIdentifier(
					"reminingTimer", "id", getPackageName()));
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)remaintext.getLayoutParams();
	        layout.width = 150;
	        layout.height = 50;
	        int margin=bottomMenuHeight*38/100;
	        // Only the second topMargin assignment is in effect when setLayoutParams runs; it uses
	        // the header height, so with a 112 px header 112*35/100 = 39 and 39 - 25 gives 14.
	        layout.topMargin = webViewSize+topMenuHeight+margin;
	        margin=topMenuHeight*35/100-25;
	        layout.topMargin = margin;
		    // Subtracting half of the 150 px box width centres the timer: 720 / 2 - 75 = 285.
		    layout.leftMargin = width/2-75;
	        
	        remaintext.setLayoutParams(layout);
	        remaintext.setText("--:--:--");
	        remaintext.setVisibility(View.INVISIBLE);
			AppState.clock.drawTime("--:--:--");
			AppState.clock.display();

	        TextView headerText = (TextView) findViewById(getResources().getIdentifier(
					"lvText", "id", getPackageName()));
			layout = (RelativeLayout.LayoutParams)headerText.getLayoutParams();
	        layout.width = 150;
	        layout.height = 50;
	        // Header labels are placed by percentages of the header height and screen width minus
	        // half their box size; for a 112 px header on a 720 px screen this one gets top
	        // 112*27/100 - 25 = 5 and left 720*17/100 - 75 = 47.
	        margin=topMenuHeight*27/100-25;
	        layout.topMargin = margin;
	        margin=width*17/100-75;
	        layout.leftMargin = margin;
	        headerText.setLayoutParams(layout);
	        headerText.setTextColor(Color.parseColor("#44280D"));
	        headerText.setText("--");
	        headerText.setVisibility(View.INVISIBLE);
	        
	        headerText = (TextView) findViewById(getResources().getIdentifier(
					"apText", "id", getPackageName()));
			layout = (RelativeLayout.LayoutParams)headerText.getLayoutParams();
	        layout.width = 150;
	        layout.height = 50;
	        margin=topMenuHeight*68/100-25;
	        layout.topMargin = margin;
	        margin=width*18/100-75;
	        layout.leftMargin = margin;
	        headerText.setLayoutParams(layout);
	        headerText.setText("--");
	        headerText.setVisibility(View.INVISIBLE);
	   
	        headerText = (TextView) findViewById(getResources().getIdentifier(
					"nicknameText", "id", getPackageName()));
			layout = (RelativeLayout.LayoutParams)headerText.getLayoutParams();
	        layout.width = 200;
	        layout.height = 50;
	        margin=topMenuHeight*28/100-25;
	        layout.topMargin = margin;
	        // The 200 px wide name and score boxes are centred by subtracting 100 from half the
	        // width.
	        layout.leftMargin = width/2-100;
	        headerText.setLayoutParams(layout);
	        headerText.setText("--");
	        headerText.setVisibility(View.INVISIBLE);
	        
	        headerText = (TextView) findViewById(getResources().getIdentifier(
					"scoreText", "id", getPackageName()));
			layout = (RelativeLayout.LayoutParams)headerText.getLayoutParams();
	        layout.width = 200;
	        layout.height = 50;
	        margin=topMenuHeight*66/100-25;
	        layout.topMargin = margin;
	        layout.leftMargin = width/2-100;
	        headerText.setLayoutParams(layout);
	        headerText.setTextColor(Color.parseColor("#44280D"));
	        headerText.setText("--");
	        headerText.setVisibility(View.INVISIBLE);
	        
	        headerText = (TextView) findViewById(getResources().getIdentifier(
					"yealText", "id", getPackageName()));
			layout = (RelativeLayout.LayoutParams)headerText.getLayoutParams();
	        layout.width = 150;
	        layout.height = 50;
	        margin=topMenuHeight*30/100-25;
	        layout.topMargin = margin;
	        margin=width*85/100-75;
	        layout.leftMargin = margin;
	        headerText.setLayoutParams(layout);
	        headerText.setTextColor(Color.parseColor("#44280D"));
	        headerText.setText("--");
	        headerText.setVisibility(View.INVISIBLE);
	        
	        headerText = (TextView) findViewById(getResources().getIdentifier(
					"gillText", "id", getPackageName()));
			layout = (RelativeLayout.LayoutParams)headerText.getLayoutParams();
	        layout.width = 150;
	        layout.height = 50;
	        margin=topMenuHeight*68/100-25;
	        layout.topMargin = margin;
	        margin=width*86/100-75;
	        layout.leftMargin = margin;
	        headerText.setLayoutParams(layout);
	        headerText.setText("--");
	        headerText.setVisibility(View.INVISIBLE);
	        		        
			// Cancels a timer left over from an earlier instance, so only one session-check loop
			// runs.
			if (AppState.countDownTimer != null) {
				AppState.countDownTimer.cancel();
			}
			// The interval is AppState.timeout seconds; a tick comes every second but does
			// nothing.
			AppState.countDownTimer = (CountDownTimerBase) new CountDownTimerBase(AppState.timeout*1000, 1000) {

				public void onTick(long millisUntilFinished){
				}

				// periodically verifies the session and restarts itself
				public void onFinish(){
					// Checks only while a session id is known; the initialize task clears it on
					// each new login.
					if(AppState.gameSessionId!=""){
						HttpRequestTask requestTask = new HttpRequestTask(AppState.settings.getGameUrl()+"js/sp/stVerify.php?ccswf=0.6&ses="+AppState.gameSessionId, "GET", "", new MapCallback(){
							@Override
							public Map execute(Map data) {
								final String retData = (String)data.get("retData");
								final int status = (Integer)data.get("retStatus");

								// A 404 status, or a 200 body whose JSON result is false, calls
								// AppState.showSplash; other statuses do nothing, and a body that
								// cannot be parsed is only logged.
								if(status==404){
									AppState.showSplash();
								}

								try {
									if(status==200&&retData!=null){
										final JSONObject obj = new JSONObject(retData);
										final boolean result = obj.getBoolean("result");
										if(!result){
											AppState.showSplash();
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

								return null;
							}
						});

						requestTask.execute();
					}
					// Restarts at once after sending the request, without waiting for the reply,
					// which keeps the check repeating every timeout period.
					start();

				}
			}.start();

			v = findViewById(getResources().getIdentifier("imageView1", "id", getPackageName()));
			
			String user_id = AppState.settings.getUserName();  

			// Both branches call AppState.showSplash; with no user name stored, the saved
			// credentials and grade are reset first.
			if(!user_id.equals("")){
				AppState.showSplash();
			}else {
				AppState.settings.setUserName("");
				AppState.settings.setPassword("");
				AppState.settings.setGrade(0);
				AppState.settings.savePreferences();
				AppState.showSplash();

				dlg = new Dialog(this);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.setContentView(getResources().getIdentifier(
						"custom_progress", "layout", getPackageName()));
				dlg.setCancelable(false);
				// The static flag limits the market version check to once per process, even when
				// the activity is created again.
				if(!AppState.versionChecked){
					MarketService ms = new MarketService(this);
					ms.locale("ja-JP");
					ms.level(1).checkVersion();
					AppState.versionChecked=true;
				}
			}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The order of these adds sets the indices 0, 1 and 2 that onPrepareOptionsMenu uses to
		// show and hide items.
		menu.add(0, gameMenu.GAME_REFRESH_SELECT, 0, "再読み込み")
				.setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(0, gameMenu.GAME_SETTING_SELECT, 0, "ゲーム設定")
				.setIcon(android.R.drawable.ic_menu_manage);
		menu.add(0, gameMenu.GAME_EXIT_SELECT, 0, "ゲーム終了")
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!StringUtils.isEmpty(AppState.gameBridge.getBackButtonCallback())){
				AppState.webView.loadUrl("javascript:"+AppState.gameBridge.getBackButtonCallback()+"();");
			}else{
				AppState.webView.loadUrl("javascript:history.back();");
			}
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case gameMenu.GAME_REFRESH_SELECT:
			// Reloads through page JavaScript, so the page itself reloads at its current URL.
			AppState.webView.loadUrl("javascript:window.location.reload( true )");
			return true;

		case gameMenu.GAME_SETTING_SELECT:
		    // The settings setting decides whether the native or the other settings screen opens.
		    if(AppState.settings.isSettingNative()){
                Intent intent = new Intent(MainActivity.this,SettingNativeActivity.class);
                startActivity(intent);
            }else{
                Intent intent = new Intent(MainActivity.this,SettingActivity.class);
                startActivity(intent);
            }
			return true;

		case gameMenu.GAME_EXIT_SELECT:

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("確認");
			alertDialog.setMessage("ゲームを終了してもよろしいですか？");
			alertDialog.setPositiveButton("はい", new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
							// Ends the whole process after finishing, not just this activity.
							System.exit(0);
						}
					});
			alertDialog.setNegativeButton("いいえ", new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
	
						}
					});
			alertDialog.show();
			return true;
		case gameMenu.GAME_BACK_SELECT:
			AppState.webView.loadUrl("javascript:history.back();");
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While the splash is up, reload and exit are hidden and settings appear only once the
		// JavaScript bridge exists; otherwise reload and exit are shown and settings follow the
		// visibility setting.
		if(AppState.splashRequested){
			menu.getItem(0).setVisible(false);
			menu.getItem(1).setVisible(AppState.settings.isSettingVisible() && AppState.gameBridge != null);
			menu.getItem(2).setVisible(false);
		}else{
			menu.getItem(0).setVisible(true);
			menu.getItem(1).setVisible(AppState.settings.isSettingVisible());
			menu.getItem(2).setVisible(true);
		}
		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		if(AppState.audioPlayer!=null){
			AppState.audioPlayer.resumeBgm();
			AppState.audioPlayer.resumeSe();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The null check covers the time before any audio player has been created.
		if(AppState.audioPlayer!=null){
			AppState.audioPlayer.pauseBgm();
			AppState.audioPlayer.pauseSe();
		}
	}

}
