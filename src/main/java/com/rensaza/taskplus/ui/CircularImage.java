/*
 * onDraw paints the bitmap through a BitmapShader onto one filled circle, so only pixels inside
 * the circle show. A Matrix scales and centres the bitmap within the padded content area. The
 * paint and matrix are reused across draws, but a new shader is built on every draw.
 */
package com.rensaza.taskplus.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 把图片裁成圆形显示的 ImageView（用于头像）。图片按短边铺满圆并居中；
 * 不是位图的 Drawable 按普通 ImageView 绘制。
 */
public class CircularImage extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();

	public CircularImage(Context context) {
		super(context);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Nothing is drawn while the view has no room or the bitmap is empty. This also keeps the
		// scale below from dividing by zero.
		if (width <= 0 || height <= 0 || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			return;
		}
		float diameter = Math.min(width, height);
		// Scales the bitmap's shorter side to the diameter so the bitmap covers the circle. For
		// example, a 200x100 bitmap in a 50 px circle gets scale 0.5, becoming 100x50, and its
		// left and right ends are cut off.
		float scale = diameter / Math.min(bitmap.getWidth(), bitmap.getHeight());
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		matrix.setScale(scale, scale);
		matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		canvas.drawCircle(cx, cy, diameter / 2f, paint);
	}
}
