package com.brarania.common.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brarania.common.business.DataHandler;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.Tag;
import com.brarania.common.model.TagIcon;
import com.welsanex.askdr.R;

import java.util.List;

/**
 * ClassName: TagListView <br>
 * Function: 标签的流式布局: 一行放不下就换行; 一个Tag.isEdit的输入位可以输入新标签. <br>
 * Spacing comes from the FlowLayout attributes horizontalSpacing and verticalSpacing. The tag
 * listener gets onData(1, "", text) when a tag is typed and confirmed (done or enter), and
 * onData(2, Constants.Counts.TXT_COUNT_TIP_SHOW or "", null) while typing, to show or hide the
 * length tip.
 */
public class TagListView extends ViewGroup {

	/** Tag texts longer than this show the length tip (same rule as the tag group names). */
	private static final int MAX_TAG_LENGTH = 19;

	public interface OnTagClickListener {
		void onTagClick(TagView tagView, TagIcon tag);
	}

	private int horizontalSpacing;
	private int verticalSpacing;
	private OnTagClickListener onTagClickListener;
	private DataHandler tagListener;
	/** The input slot is kept across setTags so typed text survives a refresh of the tags. */
	private TagView editTagView;

	public TagListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		try {
			horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, 0);
			verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, 0);
		} finally {
			a.recycle();
		}
	}

	/**
	 * Shows one TagView per item in order; null shows nothing.
	 */
	public void setTags(List<? extends TagIcon> tags) {
		removeAllViews();
		if (tags == null) {
			return;
		}
		for (final TagIcon tag : tags) {
			final TagView tagView;
			boolean isEdit = tag instanceof Tag && ((Tag) tag).isEdit;
			if (isEdit) {
				if (editTagView == null) {
					editTagView = new TagView(getContext());
					initEditTag(editTagView.getEditTag());
				}
				tagView = editTagView;
			} else {
				tagView = new TagView(getContext());
			}
			tagView.bind(tag, isEdit);
			tagView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onTagClickListener != null) {
						onTagClickListener.onTagClick(tagView, tag);
					}
				}
			});
			addView(tagView);
		}
	}

	public void setOnTagClickListener(OnTagClickListener listener) {
		this.onTagClickListener = listener;
	}

	public void setTagListener(DataHandler listener) {
		this.tagListener = listener;
	}

	/**
	 * Stops the input slot from reporting (the screen is being left).
	 */
	public void removeTagListener() {
		this.tagListener = null;
	}

	/**
	 * The text typed in the input slot, or null when the tags have no input slot.
	 */
	public String getEditTagText() {
		if (editTagView == null || editTagView.getParent() != this) {
			return null;
		}
		return editTagView.getEditTag().getText().toString().trim();
	}

	private void initEditTag(final EditText editText) {
		editText.setSingleLine(true);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
				if (actionId == EditorInfo.IME_ACTION_DONE || enter) {
					if (enter && event.getAction() != KeyEvent.ACTION_DOWN) {
						return true;
					}
					String text = editText.getText().toString().trim();
					// Cleared first: the listener usually calls setTags, which keeps this view.
					editText.setText("");
					if (tagListener != null) {
						tagListener.onData(1, "", text);
					}
					return true;
				}
				return false;
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (tagListener != null) {
					tagListener.onData(2, s.length() > MAX_TAG_LENGTH
							? Constants.Counts.TXT_COUNT_TIP_SHOW : "", null);
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: widthSize - getPaddingLeft() - getPaddingRight();

		int lineWidth = 0;
		int lineHeight = 0;
		int usedWidth = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (lineWidth > 0 && lineWidth + horizontalSpacing + w > maxLineWidth) {
				height += lineHeight + verticalSpacing;
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += (lineWidth > 0 ? horizontalSpacing : 0) + w;
			lineHeight = Math.max(lineHeight, h);
			usedWidth = Math.max(usedWidth, lineWidth);
		}
		height += lineHeight;

		int width = widthMode == MeasureSpec.EXACTLY ? widthSize
				: usedWidth + getPaddingLeft() + getPaddingRight();
		if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(width, widthSize);
		}
		setMeasuredDimension(width,
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += lineHeight + verticalSpacing;
				lineHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + horizontalSpacing;
			lineHeight = Math.max(lineHeight, h);
		}
	}
}
