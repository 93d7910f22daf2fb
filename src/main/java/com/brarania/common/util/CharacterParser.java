package com.brarania.common.util;

import java.nio.charset.Charset;

/**
 * ClassName: CharacterParser <br>
 * Function: 汉字转拼音首字母（用于联系人按字母排序）. <br>
 */
public class CharacterParser {

	private static final CharacterParser instance = new CharacterParser();

	private static final Charset GB2312 = Charset.forName("GB2312");

	/**
	 * GB2312 codes (high byte * 256 + low byte) where each initial letter starts. The level-1
	 * characters, 0xB0A1 to 0xD7F9, are ordered by pinyin, so a code's letter is that of the
	 * last start at or below it. No syllable starts with i, u or v.
	 */
	private static final int[] LETTER_STARTS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2,
			0xB8C1, 0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB,
			0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1 };
	private static final char[] LETTERS = "abcdefghjklmnopqrstwxyz".toCharArray();
	private static final int LEVEL_ONE_END = 0xD7F9;

	public static CharacterParser getInstance() {
		return instance;
	}

	/**
	 * Replaces each Chinese character of chinese with the initial of its pinyin, e.g. "张三" gives
	 * "zs" and "Tom 李" gives "Tom l". ASCII and characters outside GB2312 level 1 stay as they
	 * are.
	 */
	public String getSelling(String chinese) {
		StringBuilder buffer = new StringBuilder(chinese.length());
		for (int i = 0; i < chinese.length(); i++) {
			char c = chinese.charAt(i);
			buffer.append(c < 0x80 ? c : initialOf(c));
		}
		return buffer.toString();
	}

	private char initialOf(char c) {
		byte[] bytes = String.valueOf(c).getBytes(GB2312);
		if (bytes.length != 2) {
			return c;
		}
		int code = (bytes[0] & 0xff) << 8 | (bytes[1] & 0xff);
		if (code < LETTER_STARTS[0] || code > LEVEL_ONE_END) {
			return c;
		}
		int index = LETTER_STARTS.length - 1;
		while (code < LETTER_STARTS[index]) {
			index--;
		}
		return LETTERS[index];
	}
}
