package com.brarania.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: TimeUtil <br>
 * Function: 服务器时间（UTC，"yyyy-MM-dd HH:mm:ss"）与本地时间的转换. <br>
 */
public class TimeUtil {
	private static Logger logger = LoggerFactory.getLogger(TimeUtil.class);

	private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static SimpleDateFormat utcFormat() {
		// SimpleDateFormat is not thread-safe, so each call gets its own.
		SimpleDateFormat format = new SimpleDateFormat(SERVER_TIME_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * Parses a server time written in UTC, e.g. "2015-03-01 08:00:00" is 16:00 on a UTC+8 device.
	 * Unparsable text or none (null, e.g. a relation time a list reply does not carry) is logged and gives null.
	 */
	public static Date getUtcDateTime(String serverTime) {
		try {
			return utcFormat().parse(serverTime);
		} catch (ParseException | NullPointerException e) {
			logger.error("getUtcDateTime cannot parse " + serverTime);
			return null;
		}
	}

	/**
	 * Writes date as a server time in UTC, the inverse of getUtcDateTime.
	 */
	public static String formatToUtcDateTime(Date date) {
		return utcFormat().format(date);
	}

	/**
	 * Shifts date by the device zone offset so that its local reading is the UTC wall time,
	 * e.g. 16:00 on a UTC+8 device gives a date that reads 08:00.
	 */
	public static Date toUTC(Date date) {
		long time = date.getTime();
		return new Date(time - TimeZone.getDefault().getOffset(time));
	}

	/**
	 * Turns a UTC wall-time value (as toUTC gives) back into the device's real time by adding the
	 * zone offset, so getAdjustDateTimeVal(toUTC(d).getTime()) is d again.
	 */
	public static long getAdjustDateTimeVal(long utcTime) {
		return utcTime + TimeZone.getDefault().getOffset(utcTime);
	}
}
