package com.brarania.common.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brarania.common.model.TagIcon;
import com.welsanex.askdr.R;

/**
 * ClassName: TagView <br>
 * Function: TagListView中的一个标签: item_patient_tag里的txt_tag显示文字, 输入位(Tag.isEdit)显示edit_tag输入框. <br>
 */
public class TagView extends FrameLayout {

	private final TextView txtTag;
	private final EditText editTag;

	public TagView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.item_patient_tag, this, true);
		txtTag = (TextView) findViewById(R.id.txt_tag);
		editTag = (EditText) findViewById(R.id.edit_tag);
	}

	/**
	 * Shows the tag's text, background drawable and text colour (0 keeps the layout's own); the
	 * input slot shows the edit box with the tag text as hint instead.
	 */
	void bind(TagIcon tag, boolean isEdit) {
		if (isEdit) {
			txtTag.setVisibility(GONE);
			editTag.setVisibility(VISIBLE);
			editTag.setHint(tag.getTagText());
			if (tag.getDrawable() != 0) {
				editTag.setBackgroundResource(tag.getDrawable());
			}
		} else {
			editTag.setVisibility(GONE);
			txtTag.setVisibility(VISIBLE);
			txtTag.setText(tag.getTagText());
			if (tag.getDrawable() != 0) {
				txtTag.setBackgroundResource(tag.getDrawable());
			}
			if (tag.getColor() != 0) {
				txtTag.setTextColor(tag.getColor());
			}
		}
	}

	EditText getEditTag() {
		return editTag;
	}
}
