/*
 * For the fatal error dialog, back finishes the owner's activity but returns false, so default
 * handling still runs; search is consumed and other keys pass through unchanged.
 */
package jp.co.talvetra.core;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class FinishKeyListener implements DialogInterface.OnKeyListener{
	private DialogHelper owner;
	FinishKeyListener(DialogHelper owner) {
		this.owner = owner;
	}
	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode){
			// 戻るキー
		    case KeyEvent.KEYCODE_BACK:
		    	owner.activity.finish();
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
