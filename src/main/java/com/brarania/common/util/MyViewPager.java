package com.brarania.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.welsanex.askdr.R;

import java.util.ArrayList;

/**
 * ClassName: MyViewPager <br>
 * Function: 首页轮播图: 每4秒自动翻到下一页, 手指按住时暂停, 翻页时高亮对应的圆点. <br>
 * The pages come from a HomeViewPagerAdapter that repeats its views, so dot i belongs to every
 * page whose position modulo the dot count is i.
 */
public class MyViewPager extends ViewPager {

	private static final long LOOP_DELAY = 4000;

	private ArrayList<View> mListViews;
	private ImageView[] imageViews;
	private boolean looping = false;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable loopTask = new Runnable() {
		@Override
		public void run() {
			if (looping && getAdapter() != null && getAdapter().getCount() > 1) {
				setCurrentItem(getCurrentItem() + 1, true);
				handler.postDelayed(this, LOOP_DELAY);
			}
		}
	};

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});
	}

	/**
	 * The page views; with one page or none the banner never loops.
	 */
	public void setmListViews(ArrayList<View> listViews) {
		this.mListViews = listViews;
	}

	/**
	 * The dots under the banner, one per banner image.
	 */
	public void setImageViews(ImageView[] dots) {
		this.imageViews = dots;
		selectDot(getCurrentItem());
	}

	/**
	 * Starts advancing one page every 4 s. Calling it again restarts the delay instead of adding a
	 * second loop.
	 */
	public void startLooping() {
		handler.removeCallbacks(loopTask);
		if (mListViews == null || mListViews.size() <= 1) {
			looping = false;
			return;
		}
		looping = true;
		selectDot(getCurrentItem());
		handler.postDelayed(loopTask, LOOP_DELAY);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A finger on the banner pauses the loop; lifting it restarts the full delay.
		if (looping) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				handler.removeCallbacks(loopTask);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				handler.removeCallbacks(loopTask);
				handler.postDelayed(loopTask, LOOP_DELAY);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (looping) {
			handler.removeCallbacks(loopTask);
			handler.postDelayed(loopTask, LOOP_DELAY);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The loop holds this view through the handler, so it stops while the banner is off screen.
		handler.removeCallbacks(loopTask);
		super.onDetachedFromWindow();
	}

	private void selectDot(int position) {
		if (imageViews == null || imageViews.length == 0) {
			return;
		}
		int focus = position % imageViews.length;
		for (int i = 0; i < imageViews.length; i++) {
			if (imageViews[i] != null) {
				imageViews[i].setBackgroundResource(i == focus ? R.drawable.banner_dian_focus
						: R.drawable.banner_dian_blur);
			}
		}
	}
}
