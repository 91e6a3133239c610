/*
 * Application subclass that sets up process-wide services at start-up. It records version info,
 * registers itself with AppContext, initialises networking, the injector with a RootModule and the
 * shared image loader, then reports the channel to StatService. User loading and the socket call
 * run only in the process named after the package; the rest runs in every process of the app.
 */
package com.cyrotor;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.activeandroid.app.Application;
import com.baidu.mobstat.StatService;
import com.comm.util.AppContext;
import com.cyrotor.engine.User;
import com.cyrotor.rawhttp.HttpReq;
import com.cyrotor.rawhttp.HttpUtil;
import com.cyrotor.util.NetUtil;
import com.github.kevinsawicki.http.HttpRequest;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class MainApplication extends Application {
	public static MainApplication instance = null;
	public static String versionName = null;
	public static int version = 0;

	/**
	 * Runs before onCreate, so instance is set as soon as the framework builds the Application. On
	 * API level 8 or lower, HttpRequest keep-alive is turned off.
	 */
	public MainApplication() {
		if (Build.VERSION.SDK_INT <= 8) {
			HttpRequest.keepAlive(false);
		}
		instance = this;
	}

	/**
	 * Looks up this pid in the running-process list and returns true only if that process's name
	 * equals the package name.
	 */
	private boolean isMainProcess() {

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// AppContext must be set before initSDKParams, because TotalConfig.instance reads
		// preferences and assets through it.
		initVersionInfo(this);
		AppContext.setAppContext(this);
		NetUtil.init(this);
		Injector.init(getRootModule(), this);
		initImageLoader(this);

		if (isMainProcess()) {
			User.loadLoggedInUser();
			HttpUtil.getCyroTorUseSocketInThread();
		}
		initSDKParams();
	}

	public void initSDKParams() {

		String channel = TotalConfig.instance().getChannel();
		StatService.setAppChannel(this, channel, true);

	}

	public void initVersionInfo(Context ctx) {
		// On failure the error is only printed, and version and versionName keep their previous
		// values, 0 and null at first.
		try {
			// 获取版本号
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
			versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so that getImageLoader and onCreate cannot build the global loader at the same
	 * time. The disk cache limit is 30 * 1024 * 1024 = 31457280 bytes, and the thread priority is
	 * 1 + 2 = 3.
	 */
	public synchronized static void initImageLoader(Context ctx) {
		DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx).threadPriority(Thread.MIN_PRIORITY + 2)
				.denyCacheImageMultipleSizesInMemory().defaultDisplayImageOptions(mImageOptions)
				.discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.FIFO)
				.imageDownloader(new BaseImageDownloader(ctx) {
					@Override
					protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
						HttpReq req = new HttpReq(HttpRequest.METHOD_GET, imageUri);
						return req.executeStream();
					}
				}).discCacheSize(30 * 1024 * 1024).build();// 30M
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Initialises the loader on demand if it has not been set up yet.
	 */
	public ImageLoader getImageLoader() {
		if (ImageLoader.getInstance().isInited()) {
			return ImageLoader.getInstance();
		} else {
			initImageLoader(this);
			return ImageLoader.getInstance();
		}
	}

	private Object getRootModule() {
		return new RootModule();
	}

	public static MainApplication getInstance() {
		return instance;
	}

}
