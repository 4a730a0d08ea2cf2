/*
 * Response handler for comment deletion that ignores the response and returns null, so the page
 * gets no call.
 */
package jp.co.talvetra.bbs;

import java.util.Map;

import jp.co.talvetra.api.MapCallback;

final class DeleteCommentResultCallback implements MapCallback {

    DeleteCommentResultCallback(DeleteCommentConfirmListener owner) {
    }

    @Override
    public final Map execute(Map retMap) {
        return null;
    }
}
