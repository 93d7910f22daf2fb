/*
 * Callback for single-tap, double-click and long-click events, each given the event's point as a
 * PointF.
 */
package com.brarania.common.ui.common;

import android.graphics.PointF;

public interface OnZoomImageClickCallBack {
	
	public void OnSingleTapConfirmed(PointF eventPoint);
	
	public void OnDoubleClickResponse(PointF eventPoint);
	
	public void OnLongClickResponse(PointF eventPoint);
}
