/*
 * Stand-in for the WeChat pay glue (com.weixin.lepu.pay.wxapi.WxPay over the WeChat SDK), which is not available here.
 * Billing stand-in: WXpaytest(orderId) answers unpaid (toast "微信支付未完成", returns false). Only a test's
 * own call to setPaidForTest(true) makes it pay: it then tells the merchant's server that the order is paid, as the
 * payment service does (POST to its notify URL, Constants.HEALTH_SERVICE + "/v1/pay/weixin/notify"), and answers paid
 * (toast "微信支付成功", returns true) once the server took it; no start-up, setting or screen can change it.
 * It never creates an order.
 */
package com.weixin.lepu.pay.wxapi;

import android.app.Activity;
import android.widget.Toast;

import com.brarania.common.constant.Constants;
import com.brarania.common.model.ResultData;
import com.brarania.common.util.HttpRequestUtil;

import org.json.JSONObject;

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
	 * Asks for a WeChat payment of the merchant's order and tells the user the answer: unpaid unless a test said
	 * otherwise; a payment made reaches the merchant's server before this answers.
	 *
	 * @return true if paid
	 */
	public boolean WXpaytest(String orderId) {
		boolean paid = paidForTest && notifyMerchant(orderId);
		logger.debug("WXpaytest answered " + (paid ? "paid" : "unpaid") + " (WeChat pay stand-in)");
		// plain texts: the app's resources are generated from src/main/java only, which does not use these strings
		Toast.makeText(activity, paid ? "微信支付成功" : "微信支付未完成", Toast.LENGTH_SHORT).show();
		return paid;
	}

	/** the payment service's notice to the merchant's server, sent off the calling thread; true when it was taken */
	private boolean notifyMerchant(final String orderId) {
		final ResultData[] answer = new ResultData[1];
		Thread notice = new Thread(new Runnable() {
			public void run() {
				JSONObject paid = new JSONObject();
				try {
					paid.put("out_trade_no", orderId).put("result_code", "SUCCESS");
				} catch (Exception e) {
					logger.error(e.toString(), e);
				}
				answer[0] = HttpRequestUtil.sendRequestSync(Constants.HEALTH_SERVICE + "/v1/pay/weixin/notify", paid, null);
			}
		});
		notice.start();
		try {
			notice.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return answer[0] != null && answer[0].getCode() == 1;
	}

	/**
	 * For tests only: makes every later WXpaytest() answer paid (true) or unpaid (false, the default).
	 */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}
}
