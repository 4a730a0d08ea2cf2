// Stand-in for the Telvadex ad-tracking SDK's description of the tracked app: package name and
// version, read from the PackageManager. Sends nothing.
package jp.telvadex.tracking.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class Application {
	private final String packageName;
	private final String versionName;
	private final int versionCode;

	private Application(String packageName, String versionName, int versionCode) {
		this.packageName = packageName;
		this.versionName = versionName;
		this.versionCode = versionCode;
	}

	public static Application generate(Context context) {
		String name = context.getPackageName();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(name, 0);
			return new Application(name, info.versionName, info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return new Application(name, null, 0);
		}
	}

	public String getPackageName() {
		return packageName;
	}

	public String getVersionName() {
		return versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}
}
