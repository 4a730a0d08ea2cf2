/*
 * Logging helpers whose debug, info and verbose methods act only when a static flag is set. That
 * flag is false until setup reads it from MetaData.Log, where an absent value also means false.
 * error and warn do not check the flag at all.
 */
package jp.telvadex.tracking.android.utils;

import android.content.Context;

import jp.telvadex.tracking.android.code.MetaData;

/**
 * ロガークラスです。
 * 
 *
 */
public final class Logger {

    /**
     * ログの有効無効設定
     */
    private static boolean isEnable = false;

    /**
     * Private Constructor
     */
    private Logger() {
    }

    /**
     * ログレベルデバグのログ用メソッドです。
     * 出力は行いません。
     * @param tag ログタグ
     * @param msg メッセージ
     */
    public static void debug(String tag, String msg) {
        if (isEnable) {
            String.valueOf(msg);
        }
    }

    /**
     * エラーのログ用メソッドです。
     * 出力は行いません。
     * @param tag ログタグ
     * @param msg メッセージ
     * @param e エクセプション
     */
    public static void error(String tag, String msg, Throwable e) {
        String.valueOf(msg);
    }

    /**
     * ログレベルインフォのログ用メソッドです。
     * 出力は行いません。
     * @param tag ログタグ
     * @param msg メッセージ
     */
    public static void info(String tag, String msg) {
        if (isEnable) {
            String.valueOf(msg);
        }
    }

    /**
     * ロガーを設定します。
     * 
     * @param context
     */
    public static void setup(Context context) {

        // Each call overwrites the flag, so the metadata read through the most recent context
        // decides it.
        isEnable = MetaDataProxy.getBoolean(context, MetaData.Log, false);
    }

    /**
     * ログレベルverboseのログ用メソッドです。
     * 出力は行いません。
     * @param tag ログタグ
     * @param msg メッセージ
     */
    public static void verbose(String tag, String msg) {
        if (isEnable) {
            String.valueOf(msg);
        }
    }

    /**
     * ログレベルワーンのログ用メソッドです。
     * 出力は行いません。
     * @param tag ログタグ
     * @param msg メッセージ
     */
    public static void warn(String tag, String msg) {
        String.valueOf(msg);
    }
}
