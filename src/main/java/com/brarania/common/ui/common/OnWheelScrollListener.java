package com.brarania.common.ui.common;

/**
 * Wheel scrolling listener interface.
 * <p>
 * The onScrollingStarted() method is called when the wheel starts to scroll.
 * Normally it happens when user touches the wheel.
 * <p>
 * The onScrollingFinished() method is called when the wheel has just stopped
 * scrolling. It may be in two cases: <li> user lifted up his finger or touched
 * the wheel when it was scrolling the previous time <li> the wheel has been
 * programmatically scrolled to a new position
 */
public interface OnWheelScrollListener {
	/**
	 * Callback method to be invoked when scrolling started.
	 * 
	 * @param wheel
	 *            the wheel view whose state has changed.
	 */
	void onScrollingStarted(WheelView wheel);

	/**
	 * Callback method to be invoked when scrolling ended.
	 * 
	 * @param wheel
	 *            the wheel view whose state has changed.
	 */
	void onScrollingFinished(WheelView wheel);
}
