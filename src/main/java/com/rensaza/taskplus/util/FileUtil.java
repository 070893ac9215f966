/*
 * Connects attachments with other apps. openFile builds a view intent for a local path, taking the
 * MIME type from the extension table. chooseFile starts a system picker for any file, and getPath
 * turns the picked Uri back into a file path.
 */
package com.rensaza.taskplus.util;

import java.io.File;
import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.rensaza.taskplus.R;

public class FileUtil {

	// 扩展名 → MIME 类型
	private static final String[][] MIME_TYPES = {
			{ "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" },
			{ "gif", "image/gif" }, { "bmp", "image/bmp" },
			{ "mp3", "audio/mpeg" }, { "amr", "audio/amr" }, { "wav", "audio/x-wav" },
			{ "m4a", "audio/mp4a-latm" }, { "ogg", "audio/ogg" },
			{ "mp4", "video/mp4" }, { "3gp", "video/3gpp" }, { "avi", "video/x-msvideo" },
			{ "txt", "text/plain" }, { "log", "text/plain" }, { "htm", "text/html" }, { "html", "text/html" },
			{ "pdf", "application/pdf" },
			{ "doc", "application/msword" },
			{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
			{ "xls", "application/vnd.ms-excel" },
			{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
			{ "ppt", "application/vnd.ms-powerpoint" },
			{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
			{ "zip", "application/zip" }, { "rar", "application/x-rar-compressed" },
			{ "apk", "application/vnd.android.package-archive" } };

	/**
	 * 用系统里能查看该类型的应用打开本地文件 path，类型按扩展名决定，未知时为任意类型。
	 */
	public static Intent openFile(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// 适配器里从非 Activity 的 Context 启动
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), getMimeType(path));
		return intent;
	}

	/** 让用户选一个任意类型的文件（"添加附件"），结果以 requestCode 回到 activity */
	public static void chooseFile(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		activity.startActivityForResult(Intent.createChooser(intent,
				activity.getResources().getString(R.string.TaskProcess_addaccessory)), requestCode);
	}

	/** 选中文件的本地路径：file 的直接取，content 的查 _data；取不到时为 null */
	public static String getPath(Context context, Uri uri) {
		String path = null;
		// Checked before querying, since a file Uri already carries the path.
		if (uri != null && "file".equals(uri.getScheme())) {
			path = uri.getPath();
		} else if (uri != null) {
			// Asks the provider for its _data column; a cursor with no row leaves path null.
			Cursor cursor = context.getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				// Closed whatever moveToFirst returned, so the cursor is not leaked.
				cursor.close();
			}
		}
		return path;
	}

	private static String getMimeType(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			// Lowercased with Locale.US, so REPORT.Final.PDF gives pdf and maps to
			// application/pdf; a name ending in a dot gives an empty extension and falls through
			// to the default.
			String ext = name.substring(dot + 1).toLowerCase(Locale.US);
			for (String[] type : MIME_TYPES) {
				if (type[0].equals(ext)) {
					return type[1];
				}
			}
		}
		// A name with no dot or an unknown extension leaves the choice to any app.
		return "*/*";
	}
}
