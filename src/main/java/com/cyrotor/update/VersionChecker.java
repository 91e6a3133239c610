/*
 * Checks a remote config for a newer app version and offers it to the user. tryCheck skips the
 * request if the user declined within the last CHECK_INTERVAL. Otherwise checkUpdate fetches
 * configUrl and compares its versionCode with the installed one. If the remote one is newer, it
 * sets needShowUpdate and, when an activity is attached, shows a dialog that cannot be cancelled.
 * Accepting starts VersionService with update_url, and declining stores the current time as the
 * last cancel date. configUrl comes from setConfigUrl, and the dialog appears only while
 * setActivity has attached an activity.
 */
package com.cyrotor.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.comm.util.AppContext;
import com.comm.util.LogUtil;
import com.comm.util.PhoneUtil;
import com.comm.util.SharedPreferencesCache;
import com.cyrotor.model.JsonRespWrapper;
import com.cyrotor.tasks.BaseHttpAsyncTask;

import org.json.JSONObject;

public class VersionChecker {
	public static final String KEY_LAST_CANCEL_UPDATE = "last_cancel_update";

	/**
	 * 24 hours in milliseconds: 1000*60*60*24 = 86,400,000, which fits in an int.
	 */
	public static final int CHECK_INTERVAL = 1000 * 60 * 60 * 24;

	private Context context = null;

	Activity activity = null;

	boolean needShowUpdate = false;

	public boolean needShowUpdate() {
		return needShowUpdate;
	}

	private String configUrl = null;

	public void setConfigUrl(String url) {
		configUrl = url;
	}

	public void setActivity(Activity act) {
		this.activity = act;
	}

	public void releaseActivity() {
		this.activity = null;
	}

	public void setLastCancelDate() {
		SharedPreferencesCache sp = AppContext.getSharedPrefernce();
		sp.put(KEY_LAST_CANCEL_UPDATE, String.valueOf(System.currentTimeMillis()));
	}

	public void tryCheck() {
		if (needCheckUpdate()) {
			checkUpdate();
		}
	}

	public boolean needCheckUpdate() {
		boolean ret = true;

		String tmstamp = AppContext.getSharedPrefernce().get(KEY_LAST_CANCEL_UPDATE);
		if (!TextUtils.isEmpty(tmstamp)) {
			try {
				long lastcancel = Long.parseLong(tmstamp);
				long now = System.currentTimeMillis();

				// Example: a decline 10 hours ago gives 36,000,000 ms, within the interval, so no
				// check runs; an unparsable stored value goes to the catch and checks.
				if ((now - lastcancel) <= CHECK_INTERVAL) {
					ret = false;
				}
			} catch (Exception e) {
				ret = true;
			}
		} else {
			ret = true;
		}

		return ret;
	}

	public void showUpdateDialog(final Activity context, final JSONObject obj) {
		// Posted to the UI thread because dialogs must be created and shown there.
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setTitle("软件更新")
						.setMessage(obj.optString("update_info"))
						.setPositiveButton("更新", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								String url = obj.optString("update_url");
								processUpdate(url);
							}
						}).setNegativeButton("今天内不在提醒", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								setLastCancelDate();
							}
						}).setCancelable(false);

				builder.create().show();
			}
		});
	}

	public VersionChecker(Context appctx) {
		this.context = appctx;
	}

	public void checkUpdate() {
		BaseHttpAsyncTask getConfigTask = new BaseHttpAsyncTask(configUrl) {

			@Override
			protected void onPostExecute(JsonRespWrapper result) {
				// Parses the inherited _resp string rather than the result argument.
				LogUtil.d("response:" + _resp);

				try {
					JSONObject obj = new JSONObject(_resp);

					// needShowUpdate is set even with no activity attached, in which case no
					// dialog is shown.
					if (needUpdate(obj)) {
						needShowUpdate = true;
						if (activity != null) {
							showUpdateDialog(activity, obj);
						}
					} else {
						LogUtil.d("didnot need update");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		getConfigTask.run();
	}

	public void processUpdate(String url) {
		Intent it = new Intent(context, VersionService.class);
		it.putExtra(VersionService.INTENT_URL, url);

		context.startService(it);
	}

	/**
	 * Returns the installed APK path for a package, or null for a null name or a package that is
	 * not installed.
	 */
	public String getSourceDir(String packageName) {
		if (packageName != null) {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo appInfo;
			try {
				appInfo = packageManager.getApplicationInfo(packageName, 0);
				if (appInfo == null)
					return null;
			} catch (Exception e) {
				// packagename is not installed
				e.printStackTrace();
				return null;
			}
			return appInfo.sourceDir;
		}
		return null;
	}

	private boolean needUpdate(JSONObject obj) {
		int curVer = PhoneUtil.getAppVersionCode();
		int latestVer = obj.optInt("versionCode", 0);

		LogUtil.d("current version code:" + curVer);
		LogUtil.d("remotes version code:" + latestVer);

		// A missing or non-numeric versionCode reads as 0 and never triggers an update; e.g.
		// remote 12 against installed 11 does.
		return latestVer > 0 && latestVer > curVer;
	}
}
