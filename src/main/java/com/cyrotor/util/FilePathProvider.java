package com.cyrotor.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * FilePathProvider.java
 * 文件路径提供器，负责提供和文件相关的路径。
 */
public class FilePathProvider {

	private Context context;

	/**
	 * 此类的构造函数
	 * 
	 * @param context
	 *            context
	 */
	public FilePathProvider(Context context) {
		this.context = context;
	}

	
	/**
	 * 获取壁纸路径
	 * 
	 * @return 壁纸路径
	 */
	public String getWallpaperPath() {
		String path = null;
		// The threshold is in KB, so 500 means more than 512,000 bytes free.
		if (checkDiskSpace(Environment.getDataDirectory(), 500)) {
			// 内部空间大于500K
			path = getDataDirPath();
		} else if (isSDCardAvailable()) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "QQCalendar";
		} else {
			throw new RuntimeException("Not enough diskspace for wallpaper.");
		}
		makeSureDirExists(path);
		return path + File.separator + "qqcalendar_wallpaper.jpg";
	}

	/**
	 * 获取应用本身数据的路径
	 * 
	 * @return 应用数据路径
	 */
	private String getDataDirPath() {
		return Environment.getDataDirectory() + File.separator + "data" + File.separator + context.getPackageName();
	}

	/**
	 * 获取更新需要的临时文件目录路径
	 *
	 * @return 更新文件目录路径
	 *
	 */
	public String getUpdateFileDirPath() {
		String path;

		if (isInternalStorageAvailable()) {
			path = getDataDirPath() + File.separator + "files" + File.separator + "update";
			makeSureDirExists(path);
			// If chmod fails, the external storage root is returned instead of the update dir, and
			// that root is not created here.
			if (!makeFileExcutable(path)) {
				path = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
		} else {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return path;
	}

	/**
	 * make file executable
	 * 
	 * @param path
	 *            path
	 * @return is Success
	 */
	public boolean makeFileExcutable(String path) {
		boolean ret = false;

		try {
			// Returns true only when chmod exits with status 0. Any exception, including
			// interruption, yields false.
			// Others may read and enter (the installer reads the update), but not write.
			Process proc = Runtime.getRuntime().exec("chmod 755 " + path);
			int status = proc.waitFor();
			if (status == 0) {
				ret = true;
			}
		} catch (Exception e) {

		}

		return ret;
	}

	/**
	 * 清除某个目录下的所有文件
	 * 
	 * @param path
	 *            path
	 */
	public void clearFilesInDir(String path) {
		File dir = new File(path);
		File[] files = dir.listFiles();
		// listFiles gives null for a missing path or a non-directory. Only direct children are
		// deleted, and failed deletes are ignored.
		if (files == null) {
			return;
		}
		for (File file : files) {
			@SuppressWarnings("unused")
			boolean is = file.delete();
		}
	}

	public static boolean checkExists(String path) {
		File file = new File(path);
		return file.exists();
	}

	public static boolean isInternalStorageAvailable() {
		File path = Environment.getDataDirectory();
		return checkDiskSpace(path);
	}

	private static boolean checkDiskSpace(File path) {
		// Default threshold of 10000 KB, about 9.8 MB.
		return checkDiskSpace(path, 10000);
	}

	/**
	 * 检查磁盘空间是否达到某一阈值
	 * 
	 * @param path
	 *            路径
	 * @param sizeFlag
	 *            磁盘空间阈值
	 * @return 是否大于阈值
	 */
	private static boolean checkDiskSpace(File path, long sizeFlag) {
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Free space in KB. For example, 2500 free blocks of 4096 bytes give 10,240,000 / 1024 =
		// 10000, which fails a 10000 threshold because the test is strictly greater.
		long availableSpace = availableBlocks * blockSize / 1024;
		if (availableSpace > sizeFlag) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 是否存在扩展存储
	 * 
	 * @return 是否可用
	 */
	public static boolean isExternalStorageAvailable() {
		if (!isSDCardAvailable()) {
			return false;
		}
		File path = Environment.getExternalStorageDirectory();
		return checkDiskSpace(path);
	}

	/**
	 * 检查某一路径存在，不存在则创建
	 * 
	 * @param path
	 *            路径
	 */
	private static void makeSureDirExists(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * 检查SDCard是否存在
	 * 
	 * @return SDCard是否已挂载
	 */
	public static boolean isSDCardAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 检查当前存储卡可用
	 *
	 * @return False（没有可用的存储卡）
	 *
	 */
	public static boolean makeSureDiskStorageAvailable() {
		return isInternalStorageAvailable() || isExternalStorageAvailable();
	}
	

}
