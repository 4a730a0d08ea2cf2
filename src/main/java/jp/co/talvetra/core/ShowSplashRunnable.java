/*
 * Makes the imageView1 view of AppState.mainActivity visible; AppState.showSplash posts it to its
 * handler so the change runs on that handler's thread.
 */
package jp.co.talvetra.core;

import android.view.View;
import android.widget.ImageView;

final class ShowSplashRunnable implements Runnable {
	ShowSplashRunnable() {
	}

	@Override
	public final void run() {
		ImageView imageView1 = (ImageView) AppState.mainActivity.findViewById(AppState.mainActivity.getResources().getIdentifier("imageView1", "id", AppState.mainActivity.getPackageName()));
		imageView1.setVisibility(View.VISIBLE);
	}
}
