package jp.co.talvetra.api;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.co.talvetra.core.ApiClient;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.core.ConnectionFactory;

/**
 * HTTP越しにサーバーとやり取りを行う
 */
public final class HttpRequestTask extends AsyncTask {
	
	/** コールバック－処理結果を受け取る */
	private MapCallback callback = null;

	/** 送り先URL */
	private String url = "";
	/** POST用データ */
	private String body = "";
	/** 処理方法(POST/GET) */
	private String method = "";
	/** 処理結果 */
	private int statusCode = 0;
	/** 受信データ */
	private String responseData = "";
	
	/**
	 * コンストラクタ
	 * @param url 送り先URL
	 * @param method 処理方法（POST/GET）
	 * @param body POST用データ(使用しない場合は空文字列)
	 * @param callback コールバック－処理結果を受け取る
	 */
	public HttpRequestTask(String url, String method, String body, MapCallback callback) {
		this.url = url;
		this.method = method;
		// A null body is stored as "" so the write for non-GET methods never receives null.
		this.body = body == null ? "" : body;
		this.callback = callback;
		responseData = "";
		statusCode = 0;
	}
	
	/**
	 * サーバーとやり取り
	 */
	private Void sendRequest() {
		try {
			
			// 送り先URL
			URL u = new URL(url);
			
			// 接続
			HttpURLConnection conn =	ConnectionFactory.open(u);
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
			// The st cookie carries the value SyncTask stores in AppState.serverSyncToken after a
			// successful sync, and it is read fresh on every request.
			conn.setRequestProperty("Cookie","st=" + AppState.serverSyncToken + ";g=" + AppState.settings.getGameId());
			// User-Agentの設定
			conn.addRequestProperty("User-Agent", ApiClient.getUserAgent());
			// 送信タイプ(GET/POST)の設定
			conn.setRequestMethod(method);
			// Any method string other than exactly "GET" (case-sensitive) is treated as having a
			// body. Output must be enabled before connect for getOutputStream to be allowed.
			if (!method.equals("GET")) {
				conn.setDoOutput(true);
			}
			
			//接続
			conn.connect();		
			// This uses the same condition as setDoOutput above, and the two must stay in step.
			if (!method.equals("GET")) {
				OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");
				out.write(body);
				out.close();		
			}
			// The response code is read after the body is closed. If an exception occurs before
			// this line, statusCode stays 0.
			statusCode = conn.getResponseCode();
			
			// 処理結果の取得
			if (statusCode == HttpURLConnection.HTTP_OK) {
				// 通信成功
				responseData = "";
				// Only a 200 response is read. Any other status leaves responseData as "". The
				// reader uses the platform default charset.
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				for(;;) {
					String line = br.readLine();
					if (line == null) break;
					// readLine drops line breaks, so the lines are joined with no separator:
					// "a\nb" becomes "ab".
					responseData += line;
				}
				br.close();
			}
			
		} catch(Exception e) {
			// Every failure is swallowed here, and the callback is still called with whatever
			// status and data were reached.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * ValueにretDataとretStatusを持つMapを作成し、コールバックインターフェースに渡す
	 */
	private void notifyCallback() {
		Map ret = new HashMap();
		ret.put("retData", responseData);
		ret.put("retStatus", statusCode);
		callback.execute(ret);
	}
	
	/**
	 * UIスレッドから別スレッドを起動して処理を行う
	 * @param arg0 AsyncTaskから利用されるダミー
	 */
	@Override
	protected final Object doInBackground(Object... arg0) {
		return sendRequest();
	}
	/**
	 * 別スレッドで処理をした内容を元に、UIスレッドで処理を行う
	 * @param result doInBackground()の結果
	 */
	@Override
	protected final void onPostExecute(Object result) {
		// ValueにretDataとretStatusを持つMapを作成し、コールバックインターフェースに渡す
		Map ret = new HashMap();
		ret.put("retData", responseData);
		ret.put("retStatus", statusCode);
		// This runs on the UI thread. callback is used without a null check, so it must be
		// non-null. retStatus is a boxed Integer.
		callback.execute(ret);	
	}

}
