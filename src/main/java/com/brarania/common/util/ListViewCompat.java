package com.brarania.common.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ClassName: ListViewCompat <br>
 * Function: 行为SlideView的ListView: 把触摸事件交给手指下的那一行, 横向滑动时由该行处理, 列表不滚动也不点击. <br>
 */
public class ListViewCompat extends ListView {

	private SlideView focusedItemView;
	private boolean slideClaimed;

	public ListViewCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			slideClaimed = false;
			focusedItemView = findSlideView(ev);
		}
		if (focusedItemView != null && focusedItemView.onRequireTouchEvent(ev)) {
			if (!slideClaimed) {
				// The row took the gesture: the list and the row's buttons get a cancel so they
				// neither scroll nor click.
				slideClaimed = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}
		if (slideClaimed) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	private SlideView findSlideView(MotionEvent ev) {
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		if (position == INVALID_POSITION) {
			return null;
		}
		View child = getChildAt(position - getFirstVisiblePosition());
		return child instanceof SlideView ? (SlideView) child : null;
	}
}
