/*
 * Response handler for thread deletion that ignores the response and returns null, so the page
 * gets no call.
 */
package jp.co.talvetra.bbs;

import java.util.Map;

import jp.co.talvetra.api.MapCallback;

final class DeleteThreadResultCallback implements MapCallback {

    DeleteThreadResultCallback(DeleteThreadConfirmListener owner) {
    }

    @Override
    public final Map execute(Map retMap) {
        return null;
    }
}
