/*
 * Holds the installed version code and name in static fields, set by initLocalVersion and 0/null
 * before it runs.
 */
package com.cyrotor.util;

import android.content.Context;

public class ConfigManager {
	
	public static int localVersion;
	
	public static String localVersionName;

	public static void initLocalVersion(Context context) {
		try {
			int version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
			String versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			// Assigned only after both lookups succeed, so on failure the old values stay.
			localVersion = version;
			localVersionName = versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
