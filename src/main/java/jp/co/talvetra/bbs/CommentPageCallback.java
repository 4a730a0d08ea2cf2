/*
 * Renders one thread's comment list. On an HTTP 200 response, each JSON entry becomes an
 * addBbsCommentItem call with six escaped fields. Then addBbsCommentBasedItem is called once and
 * the loader is hidden. A missing body or any other status only hides the loader.
 */
package jp.co.talvetra.bbs;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.talvetra.api.MapCallback;

final class CommentPageCallback implements MapCallback {

    private BbsManager bbs;

    CommentPageCallback(BbsManager bbs) {
        this.bbs = bbs;
    }

    @Override
    public final Map execute(Map retMap) {
        final int OK = 200;

        String retData = (String) retMap.get("retData");

        if (retData == null) {
            // コメント一覧取得に失敗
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

                    // With zero results no items are added, yet addBbsCommentBasedItem still runs.
                    if (json.getInt("total_results") > 0) {
                        JSONArray entryList = json.getJSONArray("entry");

                        for (int i = 0; i < entryList.length(); i++) {
                            JSONObject entry = entryList.getJSONObject(i);

                            // Fields go in this fixed order: comment id, nickname, user id,
                            // comment, create date, can_delete. getString also turns numeric
                            // values into text.
                            StringBuilder sb = new StringBuilder();
                            sb.append("javascript:addBbsCommentItem(\"");
                            sb.append(jsString(entry.getString("bbs_comment_id")));
                            sb.append("\", \"");
                            sb.append(jsString(entry.getString("nickname")));
                            sb.append("\", \"");
                            sb.append(jsString(entry.getString("user_id")));
                            sb.append("\", \"");
                            sb.append(jsString(entry.getString("comment")));
                            sb.append("\", \"");
                            sb.append(jsString(entry.getString("create_dt")));
                            sb.append("\", \"");
                            sb.append(jsString(entry.getString("can_delete")));
                            sb.append("\");");
                            bbs.webView.loadUrl(sb.toString());
                        }
                    }
                    // Runs after every item, even when there are none. A JSONException thrown
                    // earlier skips it, because the catch jumps past this line.
                    bbs.webView.loadUrl("javascript:addBbsCommentBasedItem()");
                } catch (JSONException e) {
                    // A missing key stops the loop. Items already sent stay on the page, later
                    // ones are skipped, and the loader is still hidden below.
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
