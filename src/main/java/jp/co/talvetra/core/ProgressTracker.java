/*
 * Keeps file and byte counters for a download and pushes a fresh snapshot map of them to a
 * MapCallback each time report is called. Starting a file count or moving to a new file resets
 * both byte counters, and setting a byte total zeroes the current bytes, so callers set totals
 * before reporting progress against them.
 */
package jp.co.talvetra.core;

import java.util.HashMap;
import java.util.Map;

import jp.co.talvetra.api.MapCallback;

public final class ProgressTracker {

    private int fileCount = 0;
    private int totalFiles = 0;
    private int currentBytes = 0;
    private int totalBytes = 0;
    private MapCallback callback = null;

    public ProgressTracker(final MapCallback cb) {
        this.callback = cb;
        this.fileCount = 0;
        this.totalFiles = 0;
        this.currentBytes = 0;
        this.totalBytes = 0;
    }

    private void setCurrentFile(final int value) {
        this.fileCount = value;
        this.totalBytes = 0;
        this.currentBytes = 0;
    }

    final public void completeBytes() {
        this.currentBytes = this.totalBytes;
    }

    final public void setTotalFiles(final int value) {
        this.totalFiles = value;
        this.fileCount = 0;
        this.currentBytes = 0;
        this.totalBytes = 0;
    }

    /**
     * Called before each file is fetched, so the first file reports as 1 of the total.
     */
    final public void advanceFile() {
        ++this.fileCount;
        this.totalBytes = 0;
        this.currentBytes = 0;
    }

    final public void setCurrentBytes(final int value) {
        this.currentBytes = value;
    }

    /**
     * These keys are the strings declared in ProgressKeys and DownloadKeys; a null callback would
     * throw NullPointerException here.
     */
    final public void report() {
        final Map<String, Object> map = new HashMap<>();
        map.put("currentFileCount", this.fileCount);
        map.put("totalFileCount", this.totalFiles);
        map.put("currentByte", this.currentBytes);
        map.put("totalByte", this.totalBytes);
        this.callback.execute(map);
    }

    final public void setTotalBytes(final int value) {
        this.totalBytes = value;
        this.currentBytes = 0;
    }
}
