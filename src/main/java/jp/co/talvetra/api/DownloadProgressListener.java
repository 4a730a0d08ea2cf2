/*
 * Turns download progress maps into type-11 messages on the owning DownloadTask, showing kilobytes
 * and files done over total; nothing is published while the total byte count is zero or less.
 */
package jp.co.talvetra.api;

import java.util.Map;

/**
 * ダウンロード中に起動するイベントハンドラ
 */
final class DownloadProgressListener implements MapCallback {
	
	private DownloadTask task;
	
	/**
	 * コンストラクタ
	 */
	DownloadProgressListener(DownloadTask task) {
		this.task = task;
	}
	
	/**
	 * ダウンロードの進行状況
	 */
	@Override
	public final Map execute(Map progress) {

		if ((Integer)progress.get("totalByte") > 0) {
			int curBytes = (Integer)progress.get("currentByte");
			int totalBytes = (Integer)progress.get("totalByte");
			// Integer division rounds down, so 5000 of 12000 bytes shows as 4 of 11.
			task.publishProgressMessage(new ProgressMessage[]{new ProgressMessage(11,
					curBytes/1024, totalBytes/1024,
					"ダウンロード中 (" + progress.get("currentFileCount") + "/" + progress.get("totalFileCount") + ")")});
		}
		return null;
	}
}
