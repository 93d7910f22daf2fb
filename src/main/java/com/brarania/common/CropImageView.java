package com.brarania.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ClassName: CropImageView <br>
 * Function: 头像裁剪: 图片可拖动和双指缩放, 中间固定一个裁剪框, getCropImage返回框内的部分. <br>
 * The frame has the aspect of the crop size given to setDrawable (in dp on screen, at most the
 * view); the cropped bitmap is exactly cropWidth x cropHeight pixels. The image always covers the
 * frame.
 */
public class CropImageView extends View {

	private static final float MAX_ZOOM = 5f;

	private Drawable drawable;
	private int cropWidth;
	private int cropHeight;
	private int imageWidth;
	private int imageHeight;

	/** Image to view transform: uniform scale then translate. */
	private float scale;
	private float transX;
	private float transY;
	private float minScale;
	private boolean placed;
	private final RectF frame = new RectF();

	private final Paint shadePaint = new Paint();
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path shadePath = new Path();

	private float lastX;
	private float lastY;
	private float lastSpacing;
	private boolean zooming;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		shadePaint.setColor(0x99000000);
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	/**
	 * Shows the drawable under a crop frame of cropWidth x cropHeight. A null drawable leaves the
	 * view empty.
	 */
	public void setDrawable(Drawable drawable, int cropWidth, int cropHeight) {
		this.drawable = drawable;
		this.cropWidth = cropWidth;
		this.cropHeight = cropHeight;
		if (drawable != null) {
			imageWidth = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : cropWidth;
			imageHeight = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : cropHeight;
			drawable.setBounds(0, 0, imageWidth, imageHeight);
		}
		placed = false;
		if (getWidth() > 0 && getHeight() > 0) {
			place();
		}
		invalidate();
	}

	/**
	 * The part of the image inside the frame, as a cropWidth x cropHeight bitmap; null without a
	 * drawable.
	 */
	public Bitmap getCropImage() {
		if (drawable == null || cropWidth <= 0 || cropHeight <= 0 || frame.width() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(transX - frame.left, transY - frame.top);
		matrix.postScale(cropWidth / frame.width(), cropHeight / frame.height());
		canvas.concat(matrix);
		drawable.draw(canvas);
		return bitmap;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		placed = false;
		place();
	}

	/**
	 * Centres the frame and fits the image so it just covers the frame, centred on it.
	 */
	private void place() {
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0 || cropWidth <= 0 || cropHeight <= 0) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		float frameW = cropWidth * density;
		float frameH = cropHeight * density;
		float shrink = Math.min(1f, Math.min(w / frameW, h / frameH));
		frameW *= shrink;
		frameH *= shrink;
		frame.set((w - frameW) / 2, (h - frameH) / 2, (w + frameW) / 2, (h + frameH) / 2);
		if (drawable != null) {
			minScale = Math.max(frameW / imageWidth, frameH / imageHeight);
			scale = minScale;
			transX = frame.centerX() - imageWidth * scale / 2;
			transY = frame.centerY() - imageHeight * scale / 2;
			placed = true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!placed) {
			place();
		}
		if (drawable != null && placed) {
			int save = canvas.save();
			canvas.translate(transX, transY);
			canvas.scale(scale, scale);
			drawable.draw(canvas);
			canvas.restoreToCount(save);
		}
		if (frame.width() > 0) {
			shadePath.reset();
			shadePath.setFillType(Path.FillType.EVEN_ODD);
			shadePath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
			shadePath.addRect(frame, Path.Direction.CW);
			canvas.drawPath(shadePath, shadePaint);
			canvas.drawRect(frame, framePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (drawable == null || !placed) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			zooming = false;
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				lastSpacing = spacing(event);
				zooming = lastSpacing > 10f;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (zooming && event.getPointerCount() >= 2) {
				float spacing = spacing(event);
				if (spacing > 10f) {
					float midX = (event.getX(0) + event.getX(1)) / 2;
					float midY = (event.getY(0) + event.getY(1)) / 2;
					zoomTo(scale * spacing / lastSpacing, midX, midY);
					lastSpacing = spacing;
				}
			} else if (!zooming) {
				transX += event.getX() - lastX;
				transY += event.getY() - lastY;
				lastX = event.getX();
				lastY = event.getY();
				keepFrameCovered();
			}
			invalidate();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Dragging goes on with the finger that stays down.
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(remaining);
			lastY = event.getY(remaining);
			zooming = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			zooming = false;
			break;
		default:
			break;
		}
		return true;
	}

	private void zoomTo(float newScale, float focusX, float focusY) {
		newScale = Math.max(minScale, Math.min(minScale * MAX_ZOOM, newScale));
		float factor = newScale / scale;
		transX = focusX - (focusX - transX) * factor;
		transY = focusY - (focusY - transY) * factor;
		scale = newScale;
		keepFrameCovered();
	}

	/**
	 * Moves the image back so no part of the frame is left uncovered.
	 */
	private void keepFrameCovered() {
		float right = transX + imageWidth * scale;
		float bottom = transY + imageHeight * scale;
		if (transX > frame.left) {
			transX = frame.left;
		} else if (right < frame.right) {
			transX += frame.right - right;
		}
		if (transY > frame.top) {
			transY = frame.top;
		} else if (bottom < frame.bottom) {
			transY += frame.bottom - bottom;
		}
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
