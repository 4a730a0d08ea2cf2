/*
 * Returning true consumes back and search, so neither key cancels the dismissable dialog and the
 * user must press its button; other keys return false and keep default handling.
 */
package jp.co.talvetra.core;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DismissKeyListener implements DialogInterface.OnKeyListener{
	private DialogHelper owner;
	DismissKeyListener(DialogHelper owner) {
	}
	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode){
			// 戻るキー
		    case KeyEvent.KEYCODE_BACK:
		    	result = true;
		    	break;
		    // 検索キー
		    case KeyEvent.KEYCODE_SEARCH:
		    	result = true;
		    	break;
		    default:
		    	break;
		}
		
		return result;
	}
}
