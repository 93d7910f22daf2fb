package com.brarania.common.util;

import java.util.regex.Pattern;

/**
 * ClassName: RegexUtil <br>
 * Function: 手机号、密码格式校验. <br>
 */
public class RegexUtil {

	/** 11 digits starting with 1, e.g. 13800138000. Callers strip the spaces PhoneTextWatcher adds. */
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

	/**
	 * 6 to 20 visible ASCII characters (letters, digits, punctuation), as string pwd_must_6_20
	 * says; no spaces, no Chinese characters.
	 */
	private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7E]{6,20}$");

	public static boolean checkPhoneNum(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}

	public static boolean checkPassword(String password) {
		return password != null && PASSWORD.matcher(password).matches();
	}
}
