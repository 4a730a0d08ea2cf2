/*
 * Reports the result of posting a comment. On an HTTP 200 response, the result string from the
 * JSON body is passed to btnCreateCommentResult in the page. A non-200 status only hides the
 * loader, and a missing body triggers no page call at all.
 */
package jp.co.talvetra.bbs;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.talvetra.api.MapCallback;

final class CreateCommentResultCallback implements MapCallback {

    private BbsManager bbs;

    CreateCommentResultCallback(BbsManager bbs) {
        this.bbs = bbs;
    }

    @Override
    public final Map execute(Map retMap) {
        final int OK = 200;

        String retData = (String) retMap.get("retData");

        if (retData != null) {

            // Expects retStatus whenever retData is present; unboxing a missing value throws
            // NullPointerException.
            int status = (Integer) retMap.get("retStatus");

            if (status != OK) {
                bbs.webView.loadUrl("javascript:$.mobile.loading('hide');");
            } else {
                // The loader is not hidden on this path, including when parsing fails.
                try {
                    JSONObject json = new JSONObject(retData);
                    StringBuilder sb = new StringBuilder();
                    sb.append("javascript:btnCreateCommentResult(\"");
                    // A body without a result key throws JSONException, which is printed, and the
                    // page then gets no result call.
                    sb.append(jsString(json.getString("result")));
                    sb.append("\");");
                    bbs.webView.loadUrl(sb.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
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
