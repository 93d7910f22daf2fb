/*
 * A banner view that shows one page of a view list at a time and cycles through it. A Timer posts
 * LOOPING messages every four seconds, after a three-second delay, to a Handler that advances
 * position while canLoop is true. Horizontal flings move forward or back, touching pauses
 * auto-advance, and a tap opens the current page's link. Every move appends the target page,
 * animates to it with showNext and removes the old first child, keeping position, the pages and
 * the indicator dots in step.
 */
package com.brarania.common.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.welsanex.askdr.R;
import com.brarania.common.model.FocuseImage;
import com.brarania.common.ui.common.WebViewActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LoopViewFlipper  extends ViewFlipper implements OnGestureListener {
	Context context;
	Timer timer;
	ImageView[] iv;
	List<View> list;
	GestureDetector detector;

	public LoopViewFlipper(Context context) {
		super(context);
		this.context = context;
		init();
	}
	public LoopViewFlipper(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		init();
	}
	int position = 0;
	boolean canLoop = true;
	/**
	 * The TimerTask runs on the timer thread, so it only sends a message; the page change happens
	 * in handler on the thread that created the view.
	 */
	private void startTimer() {
		timer = new Timer();

		timer.schedule(new TimerTask() {
			public void run() {
				if (canLoop) {
					handler.sendEmptyMessage(LOOPING);
				}
			}
		}, 3000, 4000);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The constructor already started a timer, so this only restarts one after a detach
		// cancelled it.
		if (timer == null) {
			startTimer();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Dropping queued LOOPING messages keeps a detached view from changing pages.
		handler.removeMessages(LOOPING);
	}

	public void init() {
		startTimer();

		detector = new GestureDetector(this);

		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Without a list, touches are not consumed, so no gesture or tap handling runs.
				if (list==null)
					return false;
				// 按下时暂停轮播，抬起后恢复
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setFling(false);
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					setFling(true);
				}

				return detector.onTouchEvent(event);
			}
		});

		setLongClickable(true);
	}

	private void Looping() {
		// With zero or one page auto-advance turns itself off until setList or setFling(true)
		// turns it back on.
		if (list==null ||list.size()<=1){
			canLoop = false;
			return;
		}
			
		// position wraps: with three pages it goes 0, 1, 2, 0.
		if (position < list.size()-1) {
			
			setViewFlipperItem(++position);
		} else {
			position = 0;
			setViewFlipperItem(position);
		}

		setInAnimation(AnimationUtils.loadAnimation(context,
				R.anim.viewflipper_left_in));
		setOutAnimation(AnimationUtils.loadAnimation(context,
				R.anim.viewflipper_left_out));
		showNext();
		// Removing the old first child leaves the new page as the only child when the flipper held
		// just the current page.
		removeViewAt(0);
	}

	/**
	 * The list must not be null. Looping is on only when it holds more than one page.
	 */
	public void setList(List<View> list) {
		this.list = list;
		canLoop = list.size() > 1;
	}

	public void setImageViews(ImageView[] iv) {
		this.iv = iv;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	// 抬起发生的Touch，点击 停留 事件结束后
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Each page view's tag must be a FocuseImage; position names the page on screen because
		// every move updates it before adding the page.
		FocuseImage fi = (FocuseImage) list.get(position).getTag();
		setFoucseClick(fi);
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	public final static int LOOPING = 1;
	public final static int RESTART_LOOPING_LATER=2;
	public final static int DELAY=2;
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (list==null ||list.size()<=1){
			return false;
		}
		// A drag of more than 60 pixels to the left shows the next page and more than 60 to the
		// right the previous one; shorter drags are not handled.
		if (e1.getX() - e2.getX() > 60) {
			if (position < list.size()-1) {
				setViewFlipperItem(++position);
			} else {
				position = 0;
				setViewFlipperItem(position);
			}
			
			setInAnimation(AnimationUtils.loadAnimation(context,
					R.anim.viewflipper_left_in));
			setOutAnimation(AnimationUtils.loadAnimation(context,
					R.anim.viewflipper_left_out));
			showNext();
			removeViewAt(0);

			handler.sendEmptyMessage(RESTART_LOOPING_LATER);
			return true;
		} else if (e1.getX() - e2.getX() < -60) {
			if (position > 0) {
				// Going back from page 0 wraps to the last page. The new page is still appended
				// after the current one, so showNext is used here too, only with the right-side
				// animations.
				setViewFlipperItem(--position);
			} else {
				position = list.size() - 1;
				setViewFlipperItem(position);
			}

			setInAnimation(AnimationUtils.loadAnimation(context,
					R.anim.viewflipper_right_in));
			setOutAnimation(AnimationUtils.loadAnimation(context,
					R.anim.viewflipper_right_out));
			showNext();
			removeViewAt(0);

			handler.sendEmptyMessage(RESTART_LOOPING_LATER);
			return true;
		}
		return false;
	}

	private void initPoint(int pos) {
		if (iv != null) {
			for (int i = 0; i < iv.length; i++) {
				if (i == pos) {
					iv[i].setBackgroundResource(R.drawable.banner_dian_focus);
				} else {
					iv[i].setBackgroundResource(R.drawable.banner_dian_blur);
				}
			}
		}
	}

	private void setViewFlipperItem(int pos) {
		addView(list.get(pos));
		initPoint(pos);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message meg) {
			switch (meg.what) {

			case LOOPING:
				Looping();
				break;
			}
		}
	};

	public void setFoucseClick(FocuseImage foucseImage) {
		
		int type = foucseImage.getLinkTargetType();
		 // Only link type -1 opens WebViewActivity with the article content as its url; other
		 // types do nothing.
		 if (type==-1){
			//跳内部页面
			 Intent intent= new Intent(context, WebViewActivity.class);
			 intent.putExtra("url", foucseImage.getArticleContent());
			 intent.putExtra("title", context.getString(R.string.about_us));
			 intent.putExtra("type", true);
			 context.startActivity(intent);
		 }
	}
	public void setFling(boolean fling) {
		this.canLoop = fling;
	}
}
