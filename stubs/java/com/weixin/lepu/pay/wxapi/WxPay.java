/*
 * Stand-in for the WeChat pay glue (com.weixin.lepu.pay.wxapi.WxPay over the WeChat SDK), which is not available here.
 * Billing stand-in: WXpaytest() answers unpaid (toast R.string.get_prepayid_fail, returns false). Only a test's own
 * call to setPaidForTest(true) makes it answer paid (toast R.string.paysuccess, returns true); no start-up,
 * setting or screen can change it. It never creates an order.
 */
package com.weixin.lepu.pay.wxapi;

import android.app.Activity;
import android.widget.Toast;

import com.welsanex.askdr.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: WxPay <br>
 * Function: 微信支付（替身：默认未支付）. <br>
 */
public class WxPay {

	private static Logger logger = LoggerFactory.getLogger(WxPay.class);

	private static volatile boolean paidForTest;

	private final Activity activity;

	public WxPay(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Asks for a WeChat payment and tells the user the answer: unpaid unless a test said otherwise.
	 *
	 * @return true if paid
	 */
	public boolean WXpaytest() {
		boolean paid = paidForTest;
		logger.debug("WXpaytest answered " + (paid ? "paid" : "unpaid") + " (WeChat pay stand-in)");
		Toast.makeText(activity, paid ? R.string.paysuccess : R.string.get_prepayid_fail, Toast.LENGTH_SHORT).show();
		return paid;
	}

	/**
	 * For tests only: makes every later WXpaytest() answer paid (true) or unpaid (false, the default).
	 */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}
}
