package com.brarania.common.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * ClassName: LetterListView <br>
 * Function: 列表右侧的字母索引条: "热", A-Z, "#"; 手指按住或滑过某个字母时回调该字母. <br>
 * "热" is the index of the hot banks in the bank list and "#" that of names without a Latin
 * initial; lists without such entries just find no match for them.
 */
public class LetterListView extends View {

	private static final String[] LETTERS = { "热", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
			"#" };

	public interface OnTouchingLetterChangedListener {
		/**
		 * @param s the touched index entry, an upper-case letter, "热" or "#"
		 */
		void onTouchingLetterChanged(String s);
	}

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int choose = -1;
	private boolean pressed;

	public LetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pressed) {
			canvas.drawColor(0x40000000);
		}
		int width = getWidth();
		float cell = (float) getHeight() / LETTERS.length;
		float maxText = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics());
		paint.setTextSize(Math.min(maxText, cell * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
			paint.setFakeBoldText(i == choose);
			float baseline = cell * i + cell / 2 - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(LETTERS[i], width / 2f, baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			getParent().requestDisallowInterceptTouchEvent(true);
			chooseLetter(index);
			break;
		case MotionEvent.ACTION_MOVE:
			chooseLetter(index);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pressed = false;
			choose = -1;
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	private void chooseLetter(int index) {
		if (index < 0 || index >= LETTERS.length || index == choose) {
			invalidate();
			return;
		}
		choose = index;
		invalidate();
		if (onTouchingLetterChangedListener != null) {
			onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
		}
	}
}
