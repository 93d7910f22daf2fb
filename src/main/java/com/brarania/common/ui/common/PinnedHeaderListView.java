package com.brarania.common.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ClassName: PinnedHeaderListView <br>
 * Function: 顶部悬停标题的ListView: 当前分组的标题固定在列表顶部, 下一个分组到来时把它往上推出. <br>
 * The adapter implements PinnedHeaderAdapter; its scroll listener calls controlPinnedHeader with
 * the first visible position.
 */
public class PinnedHeaderListView extends ListView {

	/** getPinnedHeaderState: no header. */
	private static final int PINNED_HEADER_GONE = 0;
	/** getPinnedHeaderState: header at the top. */
	private static final int PINNED_HEADER_VISIBLE = 1;
	/** getPinnedHeaderState: the section ends here, so the header is pushed up by the next one. */
	private static final int PINNED_HEADER_PUSHED_UP = 2;

	public interface PinnedHeaderAdapter {
		/**
		 * @return 0 no header, 1 header at the top, 2 header pushed up by the next section
		 */
		int getPinnedHeaderState(int position);

		/**
		 * Fills the header for the section of position; alpha is 0-255.
		 */
		void configurePinnedHeader(View header, int position, int alpha);
	}

	private View headerView;
	private boolean headerVisible;
	private int headerWidth;
	private int headerHeight;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The view drawn as the pinned header; it is not added as a child of the list.
	 */
	public void setPinnedHeader(View view) {
		headerView = view;
		// The header is drawn over the list, so the list's edge fade would show through it.
		if (headerView != null) {
			setFadingEdgeLength(0);
			if (headerView.getLayoutParams() == null) {
				headerView.setLayoutParams(generateDefaultLayoutParams());
			}
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView != null) {
			headerView.layout(0, 0, headerWidth, headerHeight);
			controlPinnedHeader(getFirstVisiblePosition());
		}
	}

	/**
	 * Places the header for the section shown at the top, position being the first visible one.
	 */
	public void controlPinnedHeader(int position) {
		PinnedHeaderAdapter adapter = getPinnedHeaderAdapter();
		if (headerView == null || adapter == null) {
			return;
		}
		switch (adapter.getPinnedHeaderState(position)) {
		case PINNED_HEADER_GONE:
			headerVisible = false;
			break;
		case PINNED_HEADER_VISIBLE:
			adapter.configurePinnedHeader(headerView, position, 255);
			if (headerView.getTop() != 0) {
				headerView.layout(0, 0, headerWidth, headerHeight);
			}
			headerVisible = true;
			break;
		case PINNED_HEADER_PUSHED_UP:
			View firstView = getChildAt(0);
			if (firstView == null) {
				break;
			}
			int bottom = firstView.getBottom();
			int y;
			int alpha;
			if (bottom < headerHeight) {
				y = bottom - headerHeight;
				alpha = 255 * (headerHeight + y) / headerHeight;
			} else {
				y = 0;
				alpha = 255;
			}
			adapter.configurePinnedHeader(headerView, position, alpha);
			if (headerView.getTop() != y) {
				headerView.layout(0, y, headerWidth, headerHeight + y);
			}
			headerVisible = true;
			break;
		default:
			break;
		}
		invalidate();
	}

	private PinnedHeaderAdapter getPinnedHeaderAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible && headerView != null) {
			drawChild(canvas, headerView, getDrawingTime());
		}
	}
}
