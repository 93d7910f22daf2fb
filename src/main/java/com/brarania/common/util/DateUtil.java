package com.brarania.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * ClassName: DateUtil <br>
 * Function: 界面显示用的本地日期格式. <br>
 */
public class DateUtil {

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Time of an entry in the session list: "HH:mm" for today, "MM-dd" for an earlier day of
	 * this year, "yyyy-MM-dd" otherwise.
	 */
	public static String formatTime(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
			return format("yyyy-MM-dd", date);
		}
		if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
			return format("MM-dd", date);
		}
		return format("HH:mm", date);
	}

	/** Notice list time, e.g. "2015-03-01 16:05". */
	public static String formatNoticeDateTime(Date date) {
		return format("yyyy-MM-dd HH:mm", date);
	}

	/** Note list time, e.g. "2015-03-01 16:05". */
	public static String formatNoteDateTime(Date date) {
		return format("yyyy-MM-dd HH:mm", date);
	}

	/** Recommendation time, e.g. "2015-03-01". */
	public static String formatRecommedationDateTime(Date date) {
		return format("yyyy-MM-dd", date);
	}

	/** Local date in the form the VIP screens use, e.g. "2015年03月01日". */
	public static String getLoacalDate(Date date) {
		return format("yyyy年MM月dd日", date);
	}
}
