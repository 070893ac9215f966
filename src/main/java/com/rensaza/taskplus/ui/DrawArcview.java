/*
 * ImageView that, after its normal drawing, paints a filled lower half-disc in the
 * transparent_background color over its top-left corner.
 */
package com.rensaza.taskplus.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.util.CommonUtil;

public class DrawArcview extends ImageView{

	Context context;
	
	public DrawArcview(Context context) {
		super(context);
		this.context = context;
	}
	
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);		
		Paint p = new Paint();
		p.setColor(context.getResources().getColor(R.color.transparent_background));
		p.setAntiAlias(true);//根据图形,设置抗锯齿
		int size = CommonUtil.dip2px(context, 40);
		// The square ignores the view's measured size; at density 2 it is always 80 by 80 pixels.
		RectF oval = new RectF(0,0,size,size);
		canvas.drawArc(oval ,0,180, true, p);//在正方形区域oval内绘制下半圆扇形
	}
}
