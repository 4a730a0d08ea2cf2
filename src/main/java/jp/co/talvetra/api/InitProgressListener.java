/*
 * Forwards each sound initialization progress map to the owning DownloadTask as a type-12 message
 * of files loaded over total. It then stores the current and total counts in the shared holders
 * that DownloadTask.doInBackground polls to detect the end of initialization.
 */
package jp.co.talvetra.api;

import java.util.Map;

import jp.co.talvetra.data.ValueHolder;

/**
 * 展開中に起動するイベントハンドラ
 */
final class InitProgressListener implements MapCallback
{
	private DownloadTask task;
	private final ValueHolder current;
	private final ValueHolder total;
	/**
	 * コンストラクタ
	 */
	InitProgressListener(DownloadTask task, ValueHolder current, ValueHolder total)
	{
		this.task = task;
		this.current = current;
		this.total = total;
	}
	/**
	 * 初期化の進行状況
	 */
	@Override
	public final Map execute(Map progress) {
		task.publishProgressMessage(new ProgressMessage[]{new ProgressMessage(12,
				(Integer)progress.get("currentFileCount"), (Integer)progress.get("totalFileCount"),
				"読み込み中 (" + progress.get("currentFileCount") + "/" + progress.get("totalFileCount") + ")")});
		current.setValue((Integer)progress.get("currentFileCount"));
		total.setValue((Integer)progress.get("totalFileCount"));
		return null;
	}
}
