/*
 * Draws a vertical picker whose scroll state is a single pixel position, from which the current
 * item is derived by rounding to the nearest item. Drags from the gesture detector move the
 * position directly, while flings hand it to a Scroller that computeScroll advances each frame.
 * When a fling ends, snap starts a short scroll that centres the current item, and the snapping
 * flag stops that scroll from snapping again. Listeners hear every change of the current item,
 * whether it came from scrolling, setCurrentItem or a smaller adapter.
 */
package com.brarania.common.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.brarania.common.ui.adapter.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ClassName: WheelView <br>
 * Function: 滚轮选择器: 竖向拖动或快速滑动选择一项, 停下时对齐到最近的一项, 选中项显示在中间两条线之间. <br>
 * The items come from a WheelAdapter; OnWheelChangedListeners hear every change of the current
 * item, whether scrolled or set.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;
	private static final int SNAP_DURATION = 200;

	private WheelAdapter adapter;
	private int currentItem;
	/** Scroll position in pixels: item i is centred when position == i * itemHeight. */
	private float position;
	private final int itemHeight;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private boolean snapping;

	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		itemHeight = (int) (40 * density);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				getResources().getDisplayMetrics());
		itemPaint.setTextAlign(Paint.Align.CENTER);
		itemPaint.setTextSize(textSize);
		itemPaint.setColor(Color.parseColor("#999999"));
		currentPaint.setTextAlign(Paint.Align.CENTER);
		currentPaint.setTextSize(textSize * 1.15f);
		currentPaint.setColor(Color.BLACK);
		linePaint.setColor(Color.parseColor("#cccccc"));
		linePaint.setStrokeWidth(Math.max(1, density));
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				snapping = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				setPosition(position + distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				snapping = false;
				// Velocity is negated because a downward fling (positive velocityY) should move
				// toward earlier items, lowering the position, which stays within 0 and
				// maxPosition.
				scroller.fling(0, (int) position, 0, (int) -velocityY, 0, 0, 0, maxPosition());
				invalidate();
				return true;
			}
		});
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		scroller.forceFinished(true);
		int count = getItemsCount();
		if (currentItem >= count) {
			// A smaller adapter clamps the current item to its last index, e.g. item 7 with 5
			// items becomes 4; an empty adapter gives 0.
			changeCurrentItem(Math.max(0, count - 1));
		}
		position = currentItem * itemHeight;
		requestLayout();
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Selects the item at index (clamped to the items) without animation.
	 */
	public void setCurrentItem(int index) {
		scroller.forceFinished(true);
		snapping = false;
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		index = Math.max(0, Math.min(count - 1, index));
		position = index * itemHeight;
		changeCurrentItem(index);
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int maxPosition() {
		// The position of the last item, e.g. 10 items of 40 px give 360; no items give 0 rather
		// than -40.
		return Math.max(0, (getItemsCount() - 1) * itemHeight);
	}

	private void setPosition(float newPosition) {
		position = Math.max(0, Math.min(maxPosition(), newPosition));
		if (getItemsCount() > 0) {
			// With itemHeight 40, a position of 61 gives round(1.525) = 2, so an item becomes
			// current once it passes the halfway point.
			changeCurrentItem(Math.round(position / itemHeight));
		}
		invalidate();
	}

	private void changeCurrentItem(int item) {
		// Listeners fire only on a real change, so dragging within one item reports nothing.
		if (item == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = item;
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, item);
		}
	}

	/**
	 * Scrolls so the current item is exactly in the middle.
	 */
	private void snap() {
		int target = currentItem * itemHeight;
		// Compares whole pixels: with current item 2 and itemHeight 40 the target is 80, and a
		// position of 83.6 scrolls from 83 by -3.
		if ((int) position != target) {
			snapping = true;
			scroller.startScroll(0, (int) position, 0, target - (int) position, SNAP_DURATION);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			setPosition(scroller.getCurrY());
			// Snaps only when a fling finishes; when the snap's own scroll finishes, snapping is
			// still true, so nothing restarts, and the next call clears the flag.
			if (scroller.isFinished() && !snapping) {
				snap();
			}
			postInvalidate();
		} else if (snapping) {
			snapping = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getItemsCount() == 0) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
			// Keeps a scrolling parent from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& scroller.isFinished()) {
			snap();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width fits the longest item, counted in widths of "0", plus two more; with no adapter it
		// assumes four characters.
		int maxLength = adapter == null ? 4 : Math.max(adapter.getMaximumLength(), 1);
		int desiredWidth = (int) (currentPaint.measureText("0") * (maxLength + 2))
				+ getPaddingLeft() + getPaddingRight();
		int desiredHeight = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
				resolveSize(desiredHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
		int count = getItemsCount();
		// Reach 3 draws one item beyond the two visible on each side, so items sliding in are
		// painted while scrolling.
		int reach = VISIBLE_ITEMS / 2 + 1;
		for (int i = currentItem - reach; i <= currentItem + reach; i++) {
			if (i < 0 || i >= count) {
				continue;
			}
			String text = adapter.getItem(i);
			if (text == null) {
				continue;
			}
			Paint paint = i == currentItem ? currentPaint : itemPaint;
			// Item i sits i * itemHeight - position below the centre, e.g. position 80 puts item 3
			// 40 px below it.
			float y = centerY + i * itemHeight - position;
			// Shifting by half of ascent plus descent centres the text vertically on y.
			float baseline = y - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(text, centerX, baseline, paint);
		}
	}
}
