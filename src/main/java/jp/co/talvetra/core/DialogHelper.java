/*
 * Creates and keeps the dialogs one Activity needs: a horizontal download bar, a wait spinner, a
 * fatal error dialog and a dismissable notice. All four are built once in the constructor, and the
 * first three are handed out through public getters. showMessageDialog instead builds a new
 * dismissable dialog on each call, with a title and message from the caller.
 */
package jp.co.talvetra.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

public final class DialogHelper {
	/**
	 * Left package-visible so that FinishKeyListener can finish this activity.
	 */
	Activity activity = null;
	
	/*
	 * ダウンロード実行中のダイアログ
	 */
	public ProgressDialog getDownloadDialog() {
		return downloadDialog;
	}
	private ProgressDialog downloadDialog = null;
	
	/*
	 * 処理待ちダイアログ
	 */
	public ProgressDialog getWaitDialog() {
		return waitDialog;
	}
	private ProgressDialog waitDialog = null;
	
	/*
	 * エラーダイアログ
	 */
	public AlertDialog getErrorDialog() {
		return errorDialog;
	}
	private AlertDialog errorDialog = null;
	private AlertDialog dismissDialog = null;

	/**
	 * Constructor
	 * 
	 */
	public DialogHelper(final Activity activity) {
		super();
		
		this.activity = activity;

		// ダウンロード中のprogressダイアログ
		downloadDialog = this.createDownloadDialog();
		
		// 処理待ちダイアログ
		waitDialog = this.createWaitDialog();
		
		// エラーダイアログを生成して保持
		errorDialog = this.createErrorDialog();

		// 単に閉じれば戻れるダイアログを生成して保持
		dismissDialog = this.createDismissableErrorDialog();
	}
	
	private ProgressDialog createDownloadDialog() {
		ProgressDialog dialog = new ProgressDialog(this.activity);
		dialog.setMessage("ダウンロード中...");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable, so the back key cannot close it and the owner must dismiss it. The
		// horizontal style shows a bar whose maximum defaults to 100.
		dialog.setCancelable(false);
		return dialog;
	}
	
	private ProgressDialog createWaitDialog() {
		ProgressDialog dialog = new ProgressDialog(this.activity);
		dialog.setMessage("しばらくお待ち下さい...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);
		return dialog;
	}
	
	private AlertDialog createErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

		builder.setTitle("");
		builder.setMessage("エラーが発生した為、終了します。");
		builder.setPositiveButton("終了",
				new ErrorFinishClickListener(this));
		// The key listener, not cancelation, decides how back and search are handled, and
		// setCanceledOnTouchOutside(false) stops outside touches from closing the dialog.
		builder.setOnKeyListener(new FinishKeyListener(this));

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}
	
	private AlertDialog createDismissableErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

		builder.setTitle("");
		builder.setMessage("エラーが発生した為、終了します。");
		builder.setPositiveButton("確認",
				new DismissClickListener(this));
		builder.setOnKeyListener(new DismissKeyListener(this));

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}
	
	private AlertDialog getDismissDialog() {
		return this.dismissDialog; 
	}
	
	public final void showMessageDialog(final String title, final String message) {
		// A fresh dialog is built on each call, so repeated calls stack separate dialogs and the
		// stored dismissDialog is not shown here.
		AlertDialog dialog = this.createDismissableErrorDialog();
		
		dialog.setTitle(title);
		dialog.setMessage(message);
		
		dialog.show();
	}
}
