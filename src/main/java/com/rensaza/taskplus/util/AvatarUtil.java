/*
 * Reads cached images from external storage, with built-in fallbacks, writes bitmaps there as
 * JPEG, and fetches images over HTTP. Every network read goes through download, which returns null
 * on any failure. The two async helpers run download on a new thread and invoke their callback on
 * that same thread, and only when a bitmap arrived. getAvatar and getTeamAvatar never return null,
 * because defaultBitmap ends in a generated gray square.
 */
package com.rensaza.taskplus.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import com.rensaza.taskplus.R;

/**
 * 头像、团队图片和附件缩略图：本地缓存（AVATAR_PATH/&lt;名字&gt;.jpg）和从文件服务器下载。
 * 下载地址（TaskPlusConfig.FILE_URL 下）：用户头像 &lt;accountId&gt;.jpg，团队图片 team/&lt;teamId&gt;.jpg，
 * 动态图片 tasklog/&lt;path&gt;。下载方法都是阻塞的，需在子线程调用，失败时返回 null。
 */
public class AvatarUtil {

	private static final String TAG = "AvatarUtil";

	/** 头像和团队图片的缓存目录（不以 / 结尾） */
	public static String AVATAR_PATH = Environment.getExternalStorageDirectory().getPath() + "/taskplus/avatar";
	/** 附件缩略图的缓存目录（不以 / 结尾） */
	public static String FILEIMAGE_PATH = Environment.getExternalStorageDirectory().getPath() + "/taskplus/fileimage";

	/** 百度静态地图图片，参数依次为中心经纬度和标注经纬度 */
	private static final String BAIDU_STATIC_MAP_URL = System.getProperty("taskplus.staticmap.url", "http://api.map.baidu.com/staticimage")
			+ "?width=400&height=200&zoom=16&center=%s,%s&markers=%s,%s";

	/**
	 * Lower bound for both edges of the thumbnail that getfileImage decodes, unless the source is
	 * already smaller.
	 */
	private static final int FILE_IMAGE_SIZE = 240;

	public interface BitmapCallbacker {
		void onBitmapCallback(Bitmap bitmap, String id);
	}

	public interface SeekBitmapCallbacker {
		void onSeekBitmapCallback(Bitmap bitmap, String accountId);
	}

	public interface BaiduBitmapCallbacker {
		/** url 是缓存键 lng + "," + lat */
		void baiDuImage(Bitmap bitmap, String url);
	}

	public static void createPath() {
		new File(AVATAR_PATH).mkdirs();
		new File(FILEIMAGE_PATH).mkdirs();
	}

	/**
	 * 本地缓存的用户头像，没有时为默认头像（不会返回 null）。
	 */
	public static Bitmap getAvatar(Context context, String id) {
		Bitmap bitmap = readBitmap(new File(AVATAR_PATH, id + ".jpg"));
		return bitmap != null ? bitmap : defaultBitmap(context, R.drawable.avatar);
	}

	/**
	 * 本地缓存的团队图片（name 如 "team12"、"teamcreate"），没有时为默认团队图片（不会返回 null）。
	 */
	public static Bitmap getTeamAvatar(Context context, String name) {
		Bitmap bitmap = readBitmap(new File(AVATAR_PATH, name + ".jpg"));
		return bitmap != null ? bitmap : defaultBitmap(context, R.drawable.addteam);
	}

	/** 从服务器下载用户头像 */
	public static Bitmap getBitmap(Context context, String id) {
		return download(TaskPlusConfig.FILE_URL + id + ".jpg");
	}

	/** 从服务器下载团队图片 */
	public static Bitmap getTeamBitmap(Context context, String teamId) {
		return download(TaskPlusConfig.FILE_URL + "team/" + teamId + ".jpg");
	}

	/** 从服务器下载任务动态里的图片，path 是相对 tasklog/ 的路径 */
	public static Bitmap getDynamicBitmap(Context context, String path, String id) {
		// Drops one leading slash so the path joins straight after tasklog/.
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		return download(TaskPlusConfig.FILE_URL + "tasklog/" + path);
	}

	/**
	 * 在子线程下载用户头像，拿到后在该线程回调；下载失败不回调（列表保持默认头像）。
	 */
	public static void getSeekImageBitmap(final Context context, final String accountId,
			final SeekBitmapCallbacker callbacker) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = getBitmap(context, accountId);
				if (bitmap != null) {
					// Runs on the worker thread, so a callback that touches views has to post to
					// the main thread itself.
					callbacker.onSeekBitmapCallback(bitmap, accountId);
				}
			}
		}).start();
	}

	/**
	 * 在子线程取该位置的百度静态地图，拿到后在该线程以 lng + "," + lat 为键回调；失败不回调。
	 */
	public static void getBaiduBitmap(Context context, final double lng, final double lat,
			final BaiduBitmapCallbacker callbacker) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The arguments fill the template's center and then its marker, both at the same
				// point.
				Bitmap bitmap = download(String.format(BAIDU_STATIC_MAP_URL, lng, lat, lng, lat));
				if (bitmap != null) {
					callbacker.baiDuImage(bitmap, lng + "," + lat);
				}
			}
		}).start();
	}

	/** 存为 AVATAR_PATH/name.jpg */
	public static void saveBitmap(String name, Bitmap bitmap) {
		writeJpeg(new File(AVATAR_PATH, name + ".jpg"), bitmap);
	}

	/** 存为 FILEIMAGE_PATH/name.jpg */
	public static void savefielBitmap(String name, Bitmap bitmap) {
		writeJpeg(new File(FILEIMAGE_PATH, name + ".jpg"), bitmap);
	}

	/**
	 * 读取本地图片文件作缩略图（按比例缩小到边长约 240 像素），文件不存在或无法解码时为 null。
	 */
	public static Bitmap getfileImage(Context context, String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample size while both halved edges stay at least 240; a 1000x800 image
		// stops at 2 (1000/4 is 250 but 800/4 is 200) and decodes to 500x400.
		while (options.outWidth / (sample * 2) >= FILE_IMAGE_SIZE
				&& options.outHeight / (sample * 2) >= FILE_IMAGE_SIZE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private static Bitmap readBitmap(File file) {
		if (!file.exists()) {
			return null;
		}
		// Can still return null when the file exists but cannot be decoded, and the callers then
		// turn that into the default image.
		return BitmapFactory.decodeFile(file.getPath());
	}

	private static Bitmap defaultBitmap(Context context, int resId) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		} catch (Resources.NotFoundException e) {
			Log.w(TAG, "缺少默认图片资源 " + Integer.toHexString(resId));
		}
		// Covers both a thrown NotFoundException and a null decode result.
		if (bitmap == null) {
			// 图片资源缺失时用灰色方块代替
			bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.LTGRAY);
		}
		return bitmap;
	}

	private static void writeJpeg(File file, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		// Creates the cache directory in case createPath was never called.
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Always JPEG at quality 90, matching the .jpg names the readers look for.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (IOException e) {
			Log.w(TAG, "保存图片失败 " + file, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	private static Bitmap download(String url) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			// Connecting waits up to 10 seconds and each read up to 20, so a dead server ends in
			// the null return instead of hanging the worker thread.
			con.setConnectTimeout(10000);
			con.setReadTimeout(20000);
			// Any status other than 200 yields null without reading a body.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = con.getInputStream();
			try {
				// decodeStream returns null for data that is not an image, and that null is passed
				// on unchanged.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "下载图片失败 " + url + "：" + e);
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
