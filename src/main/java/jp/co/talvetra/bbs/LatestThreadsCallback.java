/*
 * Builds a short summary of a board's newest threads. From an HTTP 200 response, it takes at most
 * the first three entries. For each, it joins a status tag, the last update time and the title
 * into one HTML string, then passes that with the board id to setBbsItemDescription. Every path,
 * whether the body is missing, the status is not 200, parsing fails or parsing succeeds, ends by
 * hiding the loader.
 */
package jp.co.talvetra.bbs;

import java.util.Map;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.talvetra.api.MapCallback;

final class LatestThreadsCallback implements MapCallback {

    private BbsManager bbs;
    /**
     * The board whose item receives the summary; it is passed as the first page argument.
     */
    private final int bbsId;

    LatestThreadsCallback(BbsManager bbs, int bbsId) {
        this.bbs = bbs;
        this.bbsId = bbsId;
    }

    @Override
    public final Map execute(Map retMap) {
        final int OK = 200;

        String retData = (String) retMap.get("retData");

        if (retData == null) {
            // スレッド一覧取得に失敗
            bbs.webView.loadUrl("javascript:$.mobile.loading('hide');");
        } else {
            // Expects retStatus whenever retData is present; unboxing a missing value throws
            // NullPointerException.
            int status = (Integer) retMap.get("retStatus");

            if (status != OK) {
                bbs.webView.loadUrl("javascript:$.mobile.loading('hide');");
            } else {
                try {
                    JSONObject json = new JSONObject(retData);
                    // Grows across the loop. When total_results is zero, no setBbsItemDescription
                    // call is made at all.
                    String title = "";
                    if (json.getInt("total_results") > 0) {
                        JSONArray entry = json.getJSONArray("entry");

                        // Caps the summary at three threads, in the server's order: five entries
                        // give three lines, and two entries give two.
                        for (int i = 0; i < 3 && i < entry.length(); i++) {
                            JSONObject e = entry.getJSONObject(i);
                            int msgCount = e.getInt("msg_count");

                            // A msg_count of 0 adds the [新規] tag; any other count adds [更新].
                            if (msgCount == 0) {
                                title += "[新規] ";
                            } else {
                                title += "[更新] ";
                            }

                            // HTML-encoded so a < in server text becomes &lt; rather than markup
                            // beside the br added below. jsString then escapes the whole string
                            // again for the literal.
                            title += TextUtils.htmlEncode(e.getString("last_update_dt")) + " ";
                            title += TextUtils.htmlEncode(e.getString("title")) + " ";
                            title += "<br/>";
                        }

                        StringBuilder sb = new StringBuilder();
                        sb.append("javascript:setBbsItemDescription(\"");
                        // bbsId is an int, so it is appended without escaping.
                        sb.append(bbsId);
                        sb.append("\", \"");
                        sb.append(jsString(title));
                        sb.append("\");");
                        bbs.webView.loadUrl(sb.toString());

                    }
                } catch (JSONException e) {
                    // Parse errors are only printed, and no summary is sent.
                    e.printStackTrace();
                }

                // ローディング済み
                bbs.webView.loadUrl("javascript:$.mobile.loading('hide');");
            }
        }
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
