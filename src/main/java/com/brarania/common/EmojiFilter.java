package com.brarania.common;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * ClassName: EmojiFilter <br>
 * Function: 输入框过滤表情符号. <br>
 */
public class EmojiFilter implements InputFilter {

	/**
	 * Drops every emoji from the typed or pasted text and keeps the rest, e.g. "好😀的" becomes
	 * "好的". Returns null (accept as is) when there is no emoji.
	 */
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
			int dend) {
		StringBuilder kept = null;
		int i = start;
		while (i < end) {
			int codePoint = Character.codePointAt(source, i);
			int next = i + Character.charCount(codePoint);
			if (isEmoji(codePoint)) {
				if (kept == null) {
					kept = new StringBuilder(end - start);
					kept.append(source, start, i);
				}
			} else if (kept != null) {
				kept.append(source, i, next);
			}
			i = next;
		}
		return kept;
	}

	/**
	 * Emoji and pictographs (U+1F000 to U+1FAFF, flags included), miscellaneous symbols and
	 * dingbats (U+2600 to U+27BF), arrows and stars (U+2B00 to U+2BFF), and the emoji variation
	 * selector and zero-width joiner that glue emoji together.
	 */
	private static boolean isEmoji(int codePoint) {
		return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
				|| (codePoint >= 0x2600 && codePoint <= 0x27BF)
				|| (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
				|| codePoint == 0xFE0F || codePoint == 0x200D;
	}
}
