/*
 * Two unrelated helpers: one reads the saved access token from private preferences, and the other
 * masks a bitmap to rounded corners on an ARGB_8888 copy.
 */
package com.rensaza.taskplus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ConfigureUtil {

	/**
	 * 登录时保存的令牌（SharedPreferences "AccessToken" 中的 "accesstoken"），没有时为空串。
	 * 登录保存的值前面带一个空格，这里去掉首尾空白。
	 */
	public static String getAccesstoken(Context context) {
		SharedPreferences sp = context.getSharedPreferences("AccessToken", Context.MODE_PRIVATE);
		String token = sp.getString("accesstoken", "");
		return token == null ? "" : token.trim();
	}

	/**
	 * 返回一张圆角的副本，pixels 是按位图自身像素计的圆角半径。
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		// Starts fully transparent so pixels outside the rounded rectangle stay see-through.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff000000);
		// The opaque round rect serves only as a mask, so its black color never shows.
		canvas.drawRoundRect(rectF, pixels, pixels, paint);
		// 只保留圆角矩形内的像素
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// With SRC_IN the source bitmap is drawn only where the mask is already opaque, and the
		// input bitmap itself is only read.
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
