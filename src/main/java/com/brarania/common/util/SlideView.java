package com.brarania.common.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.welsanex.askdr.R;

/**
 * ClassName: SlideView <br>
 * Function: 可左右滑动的列表行: 左滑露出右侧的删除按钮(right_holder), 右滑露出左侧的删除按钮(left_holder). <br>
 * Inflates slide_view_merge: left_holder, view_content (the row given to setContentView) and
 * right_holder. The content fills the row; the holders lie just outside it, so a scroll of 0 is
 * the closed row, a positive scroll shows right_holder and a negative one left_holder. The touch
 * events come from ListViewCompat.
 */
public class SlideView extends LinearLayout {

	/** Status passed to OnSlideListener: the row is closed. */
	private static final int SLIDE_STATUS_OFF = 0;
	/** Status passed to OnSlideListener: a slide has started. */
	private static final int SLIDE_STATUS_START_SCROLL = 1;
	/** Status passed to OnSlideListener: a holder is fully shown. */
	private static final int SLIDE_STATUS_ON = 2;

	private static final int SETTLE_DURATION = 250;

	public interface OnSlideListener {
		/**
		 * @param v      the SlideView
		 * @param status 0 closed, 1 slide started, 2 opened
		 */
		void onSlide(View v, int status);
	}

	private final View leftHolder;
	private final View rightHolder;
	private final ViewGroup viewContent;
	private final Scroller scroller;
	private final int touchSlop;
	private OnSlideListener onSlideListener;

	private float downX;
	private float downY;
	private float lastX;
	private boolean sliding;
	private boolean mIsMoveClick;
	private int status = SLIDE_STATUS_OFF;

	public SlideView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		LayoutInflater.from(context).inflate(R.layout.slide_view_merge, this);
		leftHolder = findViewById(R.id.left_holder);
		rightHolder = findViewById(R.id.right_holder);
		viewContent = (ViewGroup) findViewById(R.id.view_content);
	}

	/**
	 * Puts the row's own view into the content area.
	 */
	public void setContentView(View view) {
		viewContent.removeAllViews();
		viewContent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnSlideListener(OnSlideListener onSlideListener) {
		this.onSlideListener = onSlideListener;
	}

	/**
	 * Closes the row at once, without animation and without telling the listener (used when the
	 * row is bound to another item).
	 */
	public void reset() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		scrollTo(0, 0);
		status = SLIDE_STATUS_OFF;
		sliding = false;
	}

	/**
	 * Slides an opened row back to closed.
	 */
	public void shrink() {
		status = SLIDE_STATUS_OFF;
		if (getScrollX() != 0) {
			smoothScrollTo(0);
		}
	}

	/**
	 * True when the row is closed. An opened row starts closing instead and gives false, so a tap
	 * on an opened row only closes it.
	 */
	public boolean close() {
		if (status == SLIDE_STATUS_OFF && getScrollX() == 0) {
			return true;
		}
		shrink();
		return false;
	}

	/**
	 * True when the last touch on this row moved it sideways, which makes it a slide, not a tap.
	 */
	public boolean ismIsMoveClick() {
		return mIsMoveClick;
	}

	/**
	 * Feeds a touch event of the list to this row. Returns true while the gesture is a horizontal
	 * slide of this row, so the list must not scroll or click for it.
	 */
	boolean onRequireTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			downX = x;
			downY = y;
			lastX = x;
			sliding = false;
			mIsMoveClick = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!sliding) {
				float dx = Math.abs(x - downX);
				float dy = Math.abs(y - downY);
				if (dx > touchSlop && dx > dy * 2) {
					sliding = true;
					mIsMoveClick = true;
					lastX = x;
					if (onSlideListener != null) {
						onSlideListener.onSlide(this, SLIDE_STATUS_START_SCROLL);
					}
				} else {
					return false;
				}
			}
			int target = (int) (getScrollX() + lastX - x);
			scrollTo(clamp(target), 0);
			lastX = x;
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!sliding) {
				return false;
			}
			sliding = false;
			settle();
			return true;
		default:
			return sliding;
		}
	}

	/**
	 * After a slide the row opens to the side that is more than half shown, else it closes.
	 */
	private void settle() {
		int scrollX = getScrollX();
		int rightWidth = rightHolder.getWidth();
		int leftWidth = leftHolder.getWidth();
		int target = 0;
		if (rightWidth > 0 && scrollX > rightWidth / 2) {
			target = rightWidth;
		} else if (leftWidth > 0 && scrollX < -leftWidth / 2) {
			target = -leftWidth;
		}
		status = target == 0 ? SLIDE_STATUS_OFF : SLIDE_STATUS_ON;
		smoothScrollTo(target);
		if (onSlideListener != null) {
			onSlideListener.onSlide(this, status);
		}
	}

	private int clamp(int scrollX) {
		return Math.max(-leftHolder.getWidth(), Math.min(rightHolder.getWidth(), scrollX));
	}

	private void smoothScrollTo(int destX) {
		int scrollX = getScrollX();
		scroller.startScroll(scrollX, 0, destX - scrollX, 0, SETTLE_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The content takes the whole row width; the holders keep their own width and get the
		// content's height.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int contentWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		viewContent.measure(contentWidthSpec, heightMeasureSpec);
		int height = viewContent.getMeasuredHeight();
		int holderHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		measureHolder(leftHolder, holderHeightSpec);
		measureHolder(rightHolder, holderHeightSpec);
		setMeasuredDimension(width, height);
	}

	private void measureHolder(View holder, int heightSpec) {
		ViewGroup.LayoutParams lp = holder.getLayoutParams();
		int widthSpec = lp != null && lp.width > 0
				? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		holder.measure(widthSpec, heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		leftHolder.layout(-leftHolder.getMeasuredWidth(), 0, 0, height);
		viewContent.layout(0, 0, width, height);
		rightHolder.layout(width, 0, width + rightHolder.getMeasuredWidth(), height);
	}
}
