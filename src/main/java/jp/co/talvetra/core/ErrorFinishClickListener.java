package jp.co.talvetra.core;

import android.content.DialogInterface;

final class ErrorFinishClickListener implements DialogInterface.OnClickListener {
	private DialogHelper owner;
	ErrorFinishClickListener(DialogHelper owner) { // インナークラスのコンストラクタは、外部クラスのインスタンスを引数にとるようにする
		this.owner = owner;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		owner.activity.finish();
	}
}
