/*
 * Turns the HTTP response of a thread-creation request into a script call in the BBS WebView. On
 * status 200 it passes the JSON result field to btnCreateThreadResult; on any other status it only
 * hides the jQuery Mobile loading indicator. A null body runs no script, and execute always
 * returns null.
 */
package jp.co.talvetra.bbs;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.talvetra.api.MapCallback;

final class CreateThreadCallback implements MapCallback {
    private BbsManager bridge = null;

    CreateThreadCallback(BbsManager bridge) {
        this.bridge = bridge;
    }

    public final Map execute(Map map) {
        String retData = (String) map.get("retData");
        if (retData != null) {
            int retStatus = (Integer) map.get("retStatus");
            String js = "";
            if (retStatus == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject json = new JSONObject(retData);
                    js = "javascript:btnCreateThreadResult(" + toJsString(json.getString("result")) + ");";
                    bridge.webView.loadUrl(js);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                js = "javascript:$.mobile.loading('hide');";
                bridge.webView.loadUrl(js);
            }
        }
        return null;
    }

    private static String toJsString(String value) {
        return JSONObject.quote(value)
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }
}
