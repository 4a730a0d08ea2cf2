/*
 * Turns the board list response into page calls. Each JSON entry becomes one addBbsItem call on
 * the shared WebView, with every argument escaped by jsString, and the loading indicator is hidden
 * afterwards. When the response has no body, nothing is called at all.
 */
package jp.co.talvetra.bbs;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.talvetra.api.MapCallback;

final class BbsListCallback implements MapCallback {

    private BbsManager bbs;

    BbsListCallback(BbsManager bbs) {
        this.bbs = bbs;
    }

    @Override
    public final Map execute(Map retMap) {
        String retData = (String) retMap.get("retData");

        if (retData != null) {

            try {
                JSONObject json = new JSONObject(retData);

                // A total of zero skips the loop. A missing total_results or entry key throws
                // JSONException, which is printed before control falls through to hiding the
                // loader.
                if (json.getInt("total_results") > 0) {
                    JSONArray entryList = json.getJSONArray("entry");

                    for (int i = 0; i < entryList.length(); i++) {
                        JSONObject entry = entryList.getJSONObject(i);

                        // 改行コード区切りをbrに置換する
                        String description = entry.getString("description");
                        description = description.replaceAll("(\r\n|\n)", "<br />");

                        StringBuilder sb = new StringBuilder();
                        sb.append("javascript:addBbsItem(\"");
                        sb.append(jsString(entry.getString("bbs_id")));
                        sb.append("\", \"");
                        sb.append(jsString(entry.getString("name")));
                        sb.append("\", \"");
                        sb.append(jsString(description));
                        sb.append("\");");
                        bbs.webView.loadUrl(sb.toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // ローディング済み
            bbs.webView.loadUrl("javascript:$.mobile.loading('hide');");
        }
        // Always returns null; the result map reports nothing back.
        return null;
    }

    private static String jsString(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c > 0x7e || c == '"' || c == '\'' || c == '\\'
                    || c == '%' || c == '<' || c == '>' || c == '&') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
