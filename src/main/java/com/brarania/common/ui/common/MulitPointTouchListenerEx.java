package com.brarania.common.ui.common;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ClassName: MulitPointTouchListenerEx <br>
 * Function: AnimationImageViewEx的触摸处理: 单指拖动, 双指缩放(最小为完整显示, 最大8倍), 单击和双击回调. <br>
 * Unlike MulitPointTouchListener it makes no assumption about the view's parents: the direct
 * parent is asked not to intercept while the image is being moved or zoomed.
 */
public class MulitPointTouchListenerEx implements View.OnTouchListener {

	private static final float MAX_ZOOM = 8f;

	private OnZoomImageClickCallBack zoomImageClickCallBack;
	private GestureDetector gestureDetector;

	private final Matrix currentMatrix = new Matrix();
	private final Matrix savedMatrix = new Matrix();
	private final PointF startPoint = new PointF();
	private final PointF midPoint = new PointF();
	private float oldDist = 1f;
	private boolean zooming;
	private boolean dragging;
	/** Set by a double tap: the rest of that gesture leaves the matrix to the callback. */
	private boolean doubleTapped;

	public void setZoomImageClickCallBack(OnZoomImageClickCallBack zoomImageClickCallBack) {
		this.zoomImageClickCallBack = zoomImageClickCallBack;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		AnimationImageViewEx view = (AnimationImageViewEx) v;
		if (view.getDrawable() == null) {
			return true;
		}
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(v.getContext(), new GestureListener());
		}
		view.setScaleType(ImageView.ScaleType.MATRIX);

		float viewWidth = view.getWidth();
		float viewHeight = view.getHeight();
		float imageWidth = view.getDrawable().getBounds().width();
		float imageHeight = view.getDrawable().getBounds().height();
		if (imageWidth <= 0 || imageHeight <= 0) {
			return true;
		}
		float fitScale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);

		ViewParent parent = view.getParent();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			doubleTapped = false;
			currentMatrix.set(view.getImageMatrix());
			savedMatrix.set(currentMatrix);
			startPoint.set(event.getX(), event.getY());
			dragging = true;
			zooming = false;
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(currentMatrix);
				midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				zooming = true;
				dragging = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (zooming && event.getPointerCount() >= 2) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					currentMatrix.set(savedMatrix);
					float scale = newDist / oldDist;
					currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
			} else if (dragging) {
				currentMatrix.set(savedMatrix);
				currentMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			if (zooming || dragging) {
				fitIntoView(viewWidth, viewHeight, imageWidth, imageHeight, fitScale);
			}
			zooming = false;
			dragging = false;
			if (parent != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
				parent.requestDisallowInterceptTouchEvent(false);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			currentMatrix.set(savedMatrix);
			zooming = false;
			dragging = false;
			break;
		default:
			break;
		}
		if (!doubleTapped) {
			view.setImageMatrix(currentMatrix);
		}
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Keeps the scale between the fit scale and 8 times it, centres an axis smaller than the view
	 * and closes any gap at the edges of a larger one.
	 */
	private void fitIntoView(float viewWidth, float viewHeight, float imageWidth, float imageHeight,
			float fitScale) {
		float[] values = new float[9];
		currentMatrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		if (scale < fitScale) {
			scale = fitScale;
		} else if (scale > fitScale * MAX_ZOOM) {
			scale = fitScale * MAX_ZOOM;
		}
		float transX = fitAxis(values[Matrix.MTRANS_X] * scale / values[Matrix.MSCALE_X],
				imageWidth * scale, viewWidth);
		float transY = fitAxis(values[Matrix.MTRANS_Y] * scale / values[Matrix.MSCALE_X],
				imageHeight * scale, viewHeight);
		currentMatrix.setScale(scale, scale);
		currentMatrix.postTranslate(transX, transY);
	}

	private float fitAxis(float trans, float size, float viewSize) {
		if (size <= viewSize) {
			return (viewSize - size) / 2;
		}
		if (trans > 0) {
			return 0;
		}
		if (trans + size < viewSize) {
			return viewSize - size;
		}
		return trans;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			doubleTapped = true;
			if (zoomImageClickCallBack != null) {
				zoomImageClickCallBack.OnDoubleClickResponse(new PointF(e.getX(), e.getY()));
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (zoomImageClickCallBack != null) {
				zoomImageClickCallBack.OnLongClickResponse(new PointF(e.getX(), e.getY()));
			}
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (zoomImageClickCallBack != null) {
				zoomImageClickCallBack.OnSingleTapConfirmed(new PointF(e.getX(), e.getY()));
			}
			return true;
		}
	}
}
