package com.brarania.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ClassName: MD5Utils <br>
 * Function: MD5摘要（密码、缓存文件名）. <br>
 */
public class MD5Utils {

	/**
	 * Returns the MD5 digest of the UTF-8 bytes of str as 32 lowercase hex digits, e.g. "123456"
	 * gives "e10adc3949ba59abbe56e057f20f883e".
	 */
	public static String getStringDigest(String str) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(Character.forDigit((b >> 4) & 0x0f, 16));
				hex.append(Character.forDigit(b & 0x0f, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// every Java platform must provide MD5
			throw new IllegalStateException(e);
		}
	}
}
