/*
 * Asks PackageManager for this app's own package with flags 0, which is enough to get versionCode.
 */
package hangzhou.kankun;

import android.content.Context;
import android.content.pm.PackageManager;

public class Config {

	/**
	 * The installed versionCode, or -1 when the package can't be read.
	 */
	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}
}
