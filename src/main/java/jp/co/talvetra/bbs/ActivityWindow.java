/*
 * Holds an Activity together with a client width and height fixed at construction; the getters
 * return those stored numbers, and close finishes the wrapped Activity.
 */
package jp.co.talvetra.bbs;

import android.app.Activity;

public final class ActivityWindow {
    private Activity activity = null;
    private int clientHeight = 0;
    private int clientWidth = 0;

    public ActivityWindow(Activity activity, int width, int height) {
        this.activity = activity;
        clientWidth = width;
        clientHeight = height;
    }

    public final void close() {
        activity.finish();
    }

    public final int getClientHeight() {
        return clientHeight;
    }

    public final int getClientWidth() {
        return clientWidth;
    }
}
