/*
 * Draws its drawable through a scale and translation taken from the image matrix, and can animate
 * that matrix from one state to another. EnableAnimation records both matrices and a time window,
 * then each onDraw blends the scale and translation entries by elapsed time and calls invalidate
 * until the window ends, then settles on the new matrix. Touch handling is delegated to a
 * MulitPointTouchListener installed in the constructor, which also receives the click callback.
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

public class AnimationImageView extends ImageView {

	private Matrix oldMatrix;
	private Matrix newMatrix;
	private Matrix currentMatrix;
	private boolean enableAnimation;
	private long animationStartTime;
	private long animationEndTime;
	private int animationTime;
	private float float_epsilon = 0.001f;
	public AnimationImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The field initializer below runs before this line, so the null assignment there does not
		// undo this one.
		mulitPointTouchListener = new MulitPointTouchListener();
		setOnTouchListener(mulitPointTouchListener);
		enableAnimation = false;
	}

	MulitPointTouchListener mulitPointTouchListener = null;
	public void setClickCallBack(OnZoomImageClickCallBack zoomImageClickCallBack)
	{
		if(mulitPointTouchListener!=null)
			mulitPointTouchListener.setZoomImageClickCallBack(zoomImageClickCallBack);
	}
	/**
	 * Times use the AnimationUtils clock in milliseconds; with animationtime 0 the first frame
	 * finds the window already over and jumps straight to newmatrix.
	 */
	public void EnableAnimation(Matrix oldmatrix, Matrix newmatrix,int animationtime)
	{
		oldMatrix = oldmatrix;
		newMatrix = newmatrix;
		enableAnimation = true;
		animationStartTime = AnimationUtils.currentAnimationTimeMillis();
		animationEndTime = animationStartTime+ animationtime;
		animationTime = animationtime;
		this.invalidate();
	}
	
	public void DisableAnimation()
	{
		enableAnimation = false;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = this.getDrawable();
		if(drawable != null)
		{
			Rect bounds = drawable.getBounds();
			
			int w = bounds.right - bounds.left;
			int h = bounds.bottom - bounds.top;
			// A drawable with zero width or height is skipped entirely.
			if (w != 0 && h != 0) {
				
				currentMatrix = this.getImageMatrix();
				float []values = new float[9];
				currentMatrix.getValues(values);
				if(enableAnimation){
					float []oldvalues = new float[9];
					oldMatrix.getValues(oldvalues);
					float []newvalues = new float[9];
					newMatrix.getValues(newvalues);
					
					long time = AnimationUtils.currentAnimationTimeMillis();
					if (time < animationEndTime) {
						int durationTime = (int)(time - animationStartTime);
						// With a duration of 300 and 150 ms elapsed the ratio is 0.5, so a scale
						// going from 1 to 2 is drawn at 1.5.
						float scaleratio = durationTime / (float)animationTime;
						// Only scale X, translate X, scale Y and translate Y are blended; the
						// other entries keep the current matrix's values.
						values[0] = oldvalues[0] +(newvalues[0]- oldvalues[0]) * scaleratio;
						values[2] = oldvalues[2] +(newvalues[2]- oldvalues[2]) * scaleratio;
						values[4] = oldvalues[4] +(newvalues[4]- oldvalues[4]) * scaleratio;
						values[5] = oldvalues[5] +(newvalues[5]- oldvalues[5]) * scaleratio;
						currentMatrix.setValues(values);
						// Schedules the next frame; animation continues only through these
						// repeated redraws.
						this.invalidate();
					}else{
						// Past the end time the target matrix is used directly and animation
						// stops.
						currentMatrix = newMatrix;
						enableAnimation = false;
					}

					this.setImageMatrix(currentMatrix);
					// Rereads the values so the drawing below uses the matrix just set.
					currentMatrix.getValues(values);
				}
				
				// Only translation and scale are applied, so skew or rotation in the matrix does
				// not affect the drawing; the save and restore keep these transforms from leaking
				// into later drawing.
				int sc = canvas.save();
				canvas.translate(values[2],values[5]);
				canvas.scale(values[0], values[4]);
				drawable.draw(canvas);
				canvas.restoreToCount(sc);
			}
		}
	}
}
