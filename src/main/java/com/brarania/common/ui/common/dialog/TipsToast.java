package com.brarania.common.ui.common.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarania.common.AppContext;
import com.welsanex.askdr.R;

/**
 * ClassName: TipsToast <br>
 * Function: 带图标的提示Toast（layout里tips_icon图标、tips_msg文字）. <br>
 */
public class TipsToast extends Toast {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The tip the last makeText/makeTextEx built. The next one cancels it, so tips replace each
	 * other instead of queueing; setTipsEmpty lets a tip go.
	 */
	private static TipsToast currentTips;

	private ImageView icon;
	private TextView message;
	/** Milliseconds a shown tip stays before it is cancelled; 0 leaves it to the toast length. */
	private int showMillis;

	private final Runnable cancelTask = new Runnable() {
		@Override
		public void run() {
			cancel();
		}
	};

	private TipsToast(Context context, int layoutRes, CharSequence text, int duration) {
		super(context);
		View view = LayoutInflater.from(context).inflate(layoutRes, null);
		icon = (ImageView) view.findViewById(R.id.tips_icon);
		message = (TextView) view.findViewById(R.id.tips_msg);
		message.setText(text);
		setView(view);
		setGravity(Gravity.CENTER, 0, 0);
		setDuration(duration);
	}

	private static TipsToast replaceCurrent(TipsToast tips) {
		if (currentTips != null) {
			currentTips.cancel();
		}
		currentTips = tips;
		return tips;
	}

	/** Tip on layout transport_view_tips. duration is Toast.LENGTH_SHORT or LENGTH_LONG. */
	public static TipsToast makeText(Context context, int textRes, int duration) {
		return replaceCurrent(new TipsToast(context, R.layout.transport_view_tips,
				context.getText(textRes), duration));
	}

	/** Tip on layout transport_view_tips_ex. duration is Toast.LENGTH_SHORT or LENGTH_LONG. */
	public static TipsToast makeTextEx(Context context, int textRes, int duration) {
		return replaceCurrent(new TipsToast(context, R.layout.transport_view_tips_ex,
				context.getText(textRes), duration));
	}

	/**
	 * Round tip on layout view_circle_view_tips that stays durationMs milliseconds each time it
	 * is shown (at most the short toast length, 2 s).
	 */
	public static TipsToast makeTextcircle(Context context, String text, int durationMs) {
		TipsToast tips = new TipsToast(context, R.layout.view_circle_view_tips, text,
				Toast.LENGTH_SHORT);
		tips.showMillis = durationMs;
		return tips;
	}

	/**
	 * Short tip with icon and text, e.g. after a patient was added.
	 */
	public static void showTips(int iconRes, int textRes) {
		TipsToast tips = makeText(AppContext.getAppContext(), textRes, Toast.LENGTH_SHORT);
		tips.setIcon(iconRes);
		tips.show();
	}

	@Override
	public void show() {
		super.show();
		if (showMillis > 0) {
			handler.removeCallbacks(cancelTask);
			handler.postDelayed(cancelTask, showMillis);
		}
	}

	public void setIcon(int iconRes) {
		icon.setImageResource(iconRes);
	}

	@Override
	public void setText(int textRes) {
		message.setText(textRes);
	}

	@Override
	public void setText(CharSequence text) {
		message.setText(text);
	}

	/** Lets this tip go: the next makeText/makeTextEx no longer cancels it. */
	public void setTipsEmpty() {
		if (currentTips == this) {
			currentTips = null;
		}
	}
}
