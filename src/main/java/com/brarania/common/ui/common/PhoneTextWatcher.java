/*
 * Formats phone-number input in an EditText and shows a clear icon while the field has text.
 * beforeTextChanged keeps a copy of the old text, and onTextChanged compares the new length with
 * it to insert or drop the separator. Calling setText from inside the watcher fires these
 * callbacks again for the rewritten text.
 */
package com.brarania.common.ui.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

public class PhoneTextWatcher implements TextWatcher {
	EditText editText;
	ImageView ic_delete;
	String beforeStr;
	boolean isFormat = false;

	public PhoneTextWatcher(EditText editText, ImageView ic_delete) {
		this.editText = editText;
		this.ic_delete = ic_delete;
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// The icon is hidden here and shown again in onTextChanged only when the field is not
		// empty, so it follows whether there is text.
		if (ic_delete != null)
			ic_delete.setVisibility(View.GONE);
		// This snapshot is the only record of the text before the edit; onTextChanged decides
		// between growing and shrinking by comparing lengths with it.
		beforeStr = s.toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (ic_delete != null) {
			if (!editText.getText().toString().equals("")) {
				ic_delete.setVisibility(View.VISIBLE);
			}
		}
		String temp = s.toString();
		// For a character typed at the end, this is just that character. For example, with "123"
		// before and "1234" now, start is 3 and addChar is "4".
		String addChar = temp.substring(start);
		// Groups the number as "xxx xxxx xxxx": a space is inserted when typing past
		// the 3rd and 7th digit and removed together with the digit before it
		if (temp.length() > beforeStr.length()) {
			if (beforeStr.length() == 3 || beforeStr.length() == 8) {
				// With "123" before and "4" typed, the text is rewritten as "123 4".
				beforeStr += " ";
				beforeStr += addChar;
				editText.setText(beforeStr);
				editText.setSelection(beforeStr.length() + 1);
			}
		} else {
			if (beforeStr.length() == 4 || beforeStr.length() == 9) {
				// Shrinking from a 4- or 9-character text rewrites the field as the old text minus
				// its last character.
				beforeStr = beforeStr.substring(0, beforeStr.length() - 1);
				editText.setText(beforeStr);
				editText.setSelection(beforeStr.length());
			}
		}
	}
}
