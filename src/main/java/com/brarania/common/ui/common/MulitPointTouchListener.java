/*
 * Touch listener that lets an AnimationImageView be dragged with one finger and pinch-zoomed with
 * two by editing an image matrix. Each gesture starts from savedMatrix, copied at the first touch
 * or at the second finger's touch. Moves rebuild currentMatrix from it, so changes never
 * accumulate across events. When a finger lifts, the result is checked against the view bounds and
 * kept, reverted, or reset to the centered fit. A GestureDetector, fed after each event, reports
 * double taps and confirmed single taps to an OnZoomImageClickCallBack. A double tap stops the
 * matrix from being applied until the next touch.
 */
package com.brarania.common.ui.common;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class MulitPointTouchListener implements View.OnTouchListener {

	private GestureDetector mGestureDetector = null;
	public OnZoomImageClickCallBack zoomImageClickCallBack = null;

	public MulitPointTouchListener() {

	}

	public MulitPointTouchListener(OnZoomImageClickCallBack callback) {
		zoomImageClickCallBack = callback;
	}

	public void setZoomImageClickCallBack(OnZoomImageClickCallBack zoomImageClickCallBack) {
		this.zoomImageClickCallBack = zoomImageClickCallBack;
	}

	AnimationImageView currentView = null;

	Matrix currentMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	static enum GestureMode {
		NONE, DRAG, ZOOM
	};

	/**
	 * Holds a GestureMode ordinal and is compared against ordinal() values.
	 */
	int currentMode = GestureMode.NONE.ordinal();

	PointF startPoint = new PointF();
	PointF midPoint = new PointF();
	/**
	 * Finger spacing at the second touch. ZOOM is entered only when it exceeds 10, so scale ratios
	 * never divide by a tiny distance.
	 */
	float oldDist = 1f;
	boolean doubleClick = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Created lazily on the first touch because it needs the view's context.
		if (mGestureDetector == null) {
			mGestureDetector = new GestureDetector(v.getContext(), new LearnGestureListener());
			mGestureDetector.setIsLongpressEnabled(true);
		}

		float magfactor = 8;

		currentView = (AnimationImageView) v;
		if (currentView == null || currentView.getDrawable() == null) {
			return true;
		}
		// ImageView applies the image matrix only in MATRIX scale type.
		currentView.setScaleType(ImageView.ScaleType.MATRIX);

		float viewwidth = currentView.getWidth();
		float viewheight = currentView.getHeight();
		float imagewidth = currentView.getDrawable().getBounds().width();
		float imageheight = currentView.getDrawable().getBounds().height();
		float ratiox = viewwidth / imagewidth;
		float ratioy = viewheight / imageheight;
		// minratio is the scale at which the whole image fits, and magfactor caps zoom at 8 times
		// that. For example, a 1080x1920 view with a 540x1920 image gives ratios 2 and 1, so
		// minratio is 1.
		float minratio = ratiox < ratioy ? ratiox : ratioy;

		// 父控件不拦截事件处理；在子控件的onTouch里面，要通过两个getParent来获取父控件
		currentView.getParent().getParent().requestDisallowInterceptTouchEvent(true);
		switch (event.getAction() & MotionEvent.ACTION_MASK) { // 多点触控
		case MotionEvent.ACTION_DOWN:
			// Starting from the view's current matrix keeps any change made outside this listener,
			// such as by the double-tap callback. Clearing doubleClick on a new touch re-enables
			// matrix updates.
			currentMatrix.set(currentView.getImageMatrix());
			doubleClick = false;
			savedMatrix.set(currentMatrix);
			startPoint.set(event.getX(), event.getY());
			currentMode = GestureMode.DRAG.ordinal();
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(currentMatrix);
				midPoint(midPoint, event);
				currentMode = GestureMode.ZOOM.ordinal();
			}
			break;

		// Lifting the second finger finalises a pinch here and resets the mode to NONE, so the
		// last finger's ACTION_UP leaves the matrix alone. spacing therefore still has two
		// pointers to read.
		case MotionEvent.ACTION_POINTER_UP:

		case MotionEvent.ACTION_UP:
			if (!doubleClick) {
				if (currentMode == GestureMode.DRAG.ordinal()) {
					currentMatrix.set(savedMatrix);
					currentMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
					float[] values = new float[9];
					currentMatrix.getValues(values);
					float curwidth = values[Matrix.MSCALE_X] * imagewidth;
					float curheight = values[Matrix.MSCALE_X] * imageheight;
					float startx = values[Matrix.MTRANS_X];
					float starty = values[Matrix.MTRANS_Y];
					float endx = startx + curwidth;
					float endy = starty + curheight;
					// Reverts to the matrix from touch-down when an edge gap opens on either axis.
					// In a 1000-wide view, a 1500-wide image moved to x -600 ends at 900, leaving
					// a gap on the right.
					if ((startx < 0 && endx < viewwidth) || (startx > 0 && endx > viewwidth) || (starty < 0 && endy < viewheight) || (starty > 0 && endy > viewheight)) {
						currentMatrix.set(savedMatrix);
					}

				} else if (currentMode == GestureMode.ZOOM.ordinal()) {
					currentMatrix.set(savedMatrix);
					float newdist = spacing(event);
					float scale = newdist / oldDist;
					currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);

					float[] values = new float[9];
					currentMatrix.getValues(values);
					float curwidth = values[Matrix.MSCALE_X] * imagewidth;
					float curheight = values[Matrix.MSCALE_X] * imageheight;
					float startx = values[Matrix.MTRANS_X];
					float starty = values[Matrix.MTRANS_Y];
					float endx = startx + curwidth;
					float endy = starty + curheight;
					// A gap at any edge, or a scale below the fit, snaps the image to the fit
					// scale, centered on the axis with spare room.
					if ((startx < 0 && endx < viewwidth) || (startx > 0 && endx > viewwidth) || (starty < 0 && endy < viewheight) || (starty > 0 && endy > viewheight)
							|| values[Matrix.MSCALE_X] < minratio) {
						float transx;
						float transy;
						// Example: a 1000x2000 view and a 500x500 image give ratios 2 and 4. The
						// image fits at scale 2, with x 0 and y (2000-1000)/2 = 500.
						if (ratiox < ratioy) {
							transx = 0;
							transy = (viewheight - (minratio * imageheight)) / 2;
						} else {
							transx = (viewwidth - (minratio * imagewidth)) / 2;
							transy = 0;
						}
						values[Matrix.MSCALE_Y] = minratio;
						values[Matrix.MSCALE_X] = minratio;
						values[Matrix.MTRANS_X] = transx;
						values[Matrix.MTRANS_Y] = transy;
						currentMatrix.setValues(values);
					}

					// Zooming past magfactor times the fit scale reverts to the matrix from the
					// second finger's touch.
					if (values[Matrix.MSCALE_X] > magfactor * minratio) {
						currentMatrix.set(savedMatrix);
					}
				}
			}
			currentMode = GestureMode.NONE.ordinal();
			break;

		case MotionEvent.ACTION_CANCEL:
			currentMatrix.set(savedMatrix);
			break;

		case MotionEvent.ACTION_MOVE:
			if (currentMode == GestureMode.DRAG.ordinal()) {
				currentMatrix.set(savedMatrix);
				currentMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y); // create
																										// the transformation
																										// in the matrix
																										// of points

				float[] values = new float[9];
				currentMatrix.getValues(values);
				float curwidth = values[Matrix.MSCALE_X] * imagewidth;
				float curheight = values[Matrix.MSCALE_X] * imageheight;
				float startx = values[Matrix.MTRANS_X];
				float endx = startx + curwidth;
				float endy = values[Matrix.MTRANS_Y] + curheight;
				// 判断左右边缘是否已经拖入控件内，如果是，允许父控件拦截
				if (startx > 0 || endx < viewwidth) {
					currentView.getParent().getParent().requestDisallowInterceptTouchEvent(false);
				}
			} else if (currentMode == GestureMode.ZOOM.ordinal()) {
				float newdist = spacing(event);
				// Scale is relative to the spacing at the second touch and pivots on the midpoint
				// recorded then; fingers 200 apart growing to 300 give a scale of 1.5.
				if (newdist > 10f) {
					currentMatrix.set(savedMatrix);
					float scale = (newdist / oldDist);
					currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y); // setup
																					// transformation
																					// in the matrix
				}
			}
			break;
		}
		// onDoubleTap sets this flag during the previous event's detection. The rest of the gesture
		// skips applying the matrix until the next down, so the callback's change stays in place.
		if (!doubleClick) {
			currentView.setImageMatrix(currentMatrix);
		}
		// 必须放到上面的事件处理后面
		mGestureDetector.onTouchEvent(event);

		return true; // indicate event was handled
	}

	// 手势识别：双击、长按、单击
	class LearnGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * 双击
		 * 
		 * @param event
		 * @return
		 */
		@Override
		public boolean onDoubleTap(MotionEvent event) {

			PointF doublePt = new PointF(event.getX(0), event.getY(0));
			if (zoomImageClickCallBack != null) {
				zoomImageClickCallBack.OnDoubleClickResponse(doublePt);
			}
			doubleClick = true;
			return true;
		}

		/**
		 * 长按
		 * 
		 * @param ev
		 */
		@Override
		public void onLongPress(MotionEvent ev) {
			@SuppressWarnings("unused")
			PointF longPressPt = new PointF(ev.getX(0), ev.getY(0));
			if (zoomImageClickCallBack != null) {
			}
		}

		/**
		 * 单击confirmed
		 * 
		 * @param ev
		 * @return
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent ev) {

			// The detector calls this only once it has ruled out a second tap, so a double tap
			// does not also report a single tap.
			PointF doublePt = new PointF(ev.getX(0), ev.getY(0));
			if (zoomImageClickCallBack != null) {
				zoomImageClickCallBack.OnSingleTapConfirmed(doublePt);
			}

			return true;
		}

	}

	/*
	 * --------------------------------------------------------------------------
	 * Determine the space between the first two fingers
	 */
	private float spacing(MotionEvent event) {
		// Needs at least two pointers; for offsets 3 and 4, the distance is 5.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);

	}

	/*
	 * --------------------------------------------------------------------------
	 * Calculate the mid point of the first two fingers
	 */
	private void midPoint(PointF point, MotionEvent event) {
		// Writes into the given PointF instead of allocating one.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);

	}

}
