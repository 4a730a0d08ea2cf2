package jp.co.talvetra.push;

import android.content.Context;

/** Holds the context last passed to the GCM broadcast receiver */
public final class ContextHolder {
    /**
     * Set on every push broadcast; null until the first one arrives.
     */
    public static Context context = null;
}
