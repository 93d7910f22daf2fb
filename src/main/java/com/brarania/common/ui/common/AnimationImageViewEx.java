/*
 * Image view that draws its drawable using only the scale and translation parts of its image
 * matrix, and can animate between two matrices over a fixed time. The constructor attaches a touch
 * listener, and setClickCallBack passes tap callbacks on to it. EnableAnimation records the start
 * and end matrices and the timing. On each frame, onDraw interpolates linearly and calls
 * invalidate to request the next frame. Once the end time passes, it installs the target matrix
 * and clears the flag.
 */
package com.brarania.common.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class AnimationImageViewEx extends ImageView {

	private Matrix oldMatrix;
	private Matrix newMatrix;
	private Matrix currentMatrix;
	private long animationStartTime;
	private long animationEndTime;
	/**
	 * Duration in milliseconds and the divisor for progress. It is only divided by while the time
	 * is before the end time, so a duration of zero jumps straight to the target matrix.
	 */
	private int animationTime; // milli second

	MulitPointTouchListenerEx mulitPointTouchListener=null;
	
	private boolean enableAnimation = false;
	private float float_epsilon = 0.001f;

	public AnimationImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);

		mulitPointTouchListener = new MulitPointTouchListenerEx();
		setOnTouchListener(mulitPointTouchListener);
	}
	
	public void setClickCallBack(OnZoomImageClickCallBack zoomImageClickCallBack) {
		if(mulitPointTouchListener!=null) {mulitPointTouchListener.setZoomImageClickCallBack(zoomImageClickCallBack);}
	}

	/**
	 * Both matrices must be non-null, because onDraw reads them while the flag is set; invalidate
	 * starts the first frame.
	 */
	public void EnableAnimation(Matrix oldmatrix, Matrix newmatrix, int animationtime) {
		this.oldMatrix = oldmatrix;
		this.newMatrix = newmatrix;
		this.enableAnimation = true;
		this.animationStartTime = AnimationUtils.currentAnimationTimeMillis();
		this.animationEndTime = this.animationStartTime + animationtime;
		this.animationTime = animationtime;
		this.invalidate();
	}
	/**
	 * Only clears the flag; the image matrix keeps whatever the last drawn frame set.
	 */
	public void DisableAnimation() {
		this.enableAnimation = false;
	}

	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		if (d != null) {
			// the drawable is drawn through canvas translation and scaling
			// taken from the image matrix values
			Rect bound = d.getBounds();
			int w = bound.right - bound.left;
			int h = bound.bottom - bound.top;
			if (w != 0 && h != 0) {

				currentMatrix = getImageMatrix();
				float[] values = new float[9];
				currentMatrix.getValues(values);
				
				if (enableAnimation == true) {
					
					float[] oldvalues = new float[9];
					oldMatrix.getValues(oldvalues);
					float[] newvalues = new float[9];
					newMatrix.getValues(newvalues);

					long time = AnimationUtils.currentAnimationTimeMillis();
					if (time < this.animationEndTime) {
						int deltaTime = (int) (time - animationStartTime);
						// Progress fraction: with a 300 ms duration, 150 ms in gives 0.5, so a
						// scale going from 1 to 3 draws at 2.
						float scaleratio = (float) deltaTime / animationTime;

						values[Matrix.MSCALE_X] = oldvalues[Matrix.MSCALE_X] + (newvalues[Matrix.MSCALE_X] - oldvalues[Matrix.MSCALE_X]) * scaleratio;
						values[Matrix.MTRANS_X] = oldvalues[Matrix.MTRANS_X] + (newvalues[Matrix.MTRANS_X] - oldvalues[Matrix.MTRANS_X]) * scaleratio;
						values[Matrix.MSCALE_Y] = oldvalues[Matrix.MSCALE_Y] + (newvalues[Matrix.MSCALE_Y] - oldvalues[Matrix.MSCALE_Y]) * scaleratio;
						values[Matrix.MTRANS_Y] = oldvalues[Matrix.MTRANS_Y] + (newvalues[Matrix.MTRANS_Y] - oldvalues[Matrix.MTRANS_Y]) * scaleratio;

						currentMatrix.setValues(values);

						invalidate();

					} else {
						currentMatrix = newMatrix;
						enableAnimation = false;
					}

					setImageMatrix(currentMatrix);
					currentMatrix.getValues(values);

				}

				final int saveCount = canvas.save();
				canvas.translate(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
				canvas.scale(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);

				d.draw(canvas);
				canvas.restoreToCount(saveCount);
			}
		}
	}

}
