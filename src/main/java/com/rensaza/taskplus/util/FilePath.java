/*
 * Crash-log directory under the external storage root, computed once when the class loads.
 */
package com.rensaza.taskplus.util;

import android.os.Environment;

public class FilePath {
	/**
	 * 崩溃日志的保存路径
	 */
	public static String LOG_PATH = Environment.getExternalStorageDirectory()
			.getPath() + "/taskplus/crash/";
}
