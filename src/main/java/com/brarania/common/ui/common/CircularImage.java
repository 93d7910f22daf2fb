package com.brarania.common.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ClassName: CircularImage <br>
 * Function: 圆形头像: 只画出内容区内切圆里的部分. <br>
 */
public class CircularImage extends ImageView {

	private final Path clipPath = new Path();

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int width = getWidth() - left - getPaddingRight();
		int height = getHeight() - top - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		clipPath.reset();
		clipPath.addCircle(left + width / 2f, top + height / 2f, Math.min(width, height) / 2f,
				Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
