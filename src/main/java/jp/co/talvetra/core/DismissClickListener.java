package jp.co.talvetra.core;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	private DialogHelper owner;
	DismissClickListener(DialogHelper owner) { // インナークラスのコンストラクタは、外部クラスのインスタンスを引数にとるようにする
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
