/*
 * Positive error-dialog handler. It marks the owner as reloading and reloads the shared WebView,
 * so the next clean onPageFinished makes it visible again.
 */
package jp.co.talvetra.core;

import android.content.DialogInterface;

final class ReloadClickListener implements DialogInterface.OnClickListener {
	private GameWebViewClient owner;

	ReloadClickListener(GameWebViewClient owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		owner.reloading = true;
		AppState.webView.reload();
	}
}
