/*
 * Declares the same progress map keys as DownloadKeys and holds a ProgressTracker field; the
 * private constructor leaves that field null.
 */
package jp.co.talvetra.core;

public final class ProgressKeys {

    //進捗マップのキー
    private static String CURRENT_FILE_COUNT_KEY = "currentFileCount";

    private static String TOTAL_FILE_COUNT_KEY = "totalFileCount";

    private static String CURRENT_BYTE_KEY = "currentByte";

    private static String TOTAL_BYTE_KEY = "totalByte";

    private ProgressTracker tracker = null;

    private ProgressKeys(final ProgressTracker tracker) {
    }
}
