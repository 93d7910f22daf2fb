/*
 * Shows the payment methods for the VIP order passed in the fragment arguments and starts payment.
 * onCreate reads the order and asks the server for the patient's allowed pay-type codes. Those
 * codes hide or show four payment rows: applyPayTypes applies them when the answer comes after the
 * view exists, and onCreateView applies them when it comes before. The weixin and test rows create
 * the order on the server, then open the success screen with a paystate code.
 */
package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.PatientManager;
import com.brarania.common.model.PayOrder;
import com.brarania.common.model.PayTypeUse;
import com.brarania.common.util.KeyBoardUtil;
import com.weixin.lepu.pay.wxapi.WxPay;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * @category VIP支付方式
 */
public class VipPayWaysFragment extends AbsBaseFragment {
	/**
	 * Order to pay, read from the "PayOrder" argument; the weixin row changes its pay_channel in
	 * place before the order is created.
	 */
	private PayOrder payOrder;
	private Boolean updata;
	/**
	 * Pay-type codes allowed for this patient, null until the server answers; "1" to "4" select
	 * the four payment rows.
	 */
	private ArrayList<String> payTypeUse;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both arguments must be present: without "PayOrder", payOrder stays null and flushData
		// cannot read patient_id.
		updata = getArguments().getBoolean("updata");
		payOrder = (PayOrder) getArguments().getSerializable("PayOrder");
		flushData();
	}

	private void flushData(){
		PatientManager.getInstance().getPayTypeUse(getActivity(),payOrder.patient_id, new DataHandler<PayTypeUse>() {
			@Override
			public void onData(int code, String message, PayTypeUse result) {
				// The answer may arrive before or after onCreateView; in the first case getView()
				// is null, so applyPayTypes returns and onCreateView applies the list instead.
				payTypeUse = result.pay_types;
				applyPayTypes(getView());
			}
		});
	}

	private void applyPayTypes(View view){
		if(view == null || payTypeUse == null || payTypeUse.size() == 0){
			return;
		}
		View relativeZhifubao = view.findViewById(R.id.relative_zhifubao);
		View relativeWeixin = view.findViewById(R.id.relative_weixin);
		View relativeBank = view.findViewById(R.id.relative_bank);
		View relativeTest = view.findViewById(R.id.relative_test);
		// A row is shown only when its code is in the list; for ["2","4"] the weixin and test rows
		// show and the other two are hidden. A null or empty list returns above and keeps the
		// layout's own visibility.
		relativeZhifubao.setVisibility(payTypeUse.contains("1") ? View.VISIBLE : View.GONE);
		relativeWeixin.setVisibility(payTypeUse.contains("2") ? View.VISIBLE : View.GONE);
		relativeBank.setVisibility(payTypeUse.contains("3") ? View.VISIBLE : View.GONE);
		relativeTest.setVisibility(payTypeUse.contains("4") ? View.VISIBLE : View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_payment, null);
		ImageButton btnLeft = (ImageButton) view.findViewById(R.id.txtview_left);
		TextView textViewRight = (TextView) view.findViewById(R.id.txtview_right);
		TextView textViewTitle = (TextView) view.findViewById(R.id.txt_title);
		TextView txtviewPrice = (TextView) view.findViewById(R.id.txtview_price);
		RelativeLayout relativeZhifubao = (RelativeLayout)view.findViewById(R.id.relative_zhifubao);
		relativeZhifubao.setOnClickListener(payClick);
		RelativeLayout relativeWeixin = (RelativeLayout)view.findViewById(R.id.relative_weixin);
		relativeWeixin.setOnClickListener(wxPayclick);
		RelativeLayout relative_test = (RelativeLayout) view.findViewById(R.id.relative_test);
		relative_test.setOnClickListener(testPayClick);
		RelativeLayout relativeBank = (RelativeLayout)view.findViewById(R.id.relative_bank);
		textViewTitle.setText(R.string.upload);
		textViewRight.setVisibility(View.INVISIBLE);
		// Price is the order amount followed by the currency sign, so 30 shows as "30￥".
		txtviewPrice.setText(payOrder.money+"￥");
		
		btnLeft.setOnClickListener(onBackLisener);
		// Same rule as applyPayTypes, used when the pay types arrived before the view was built:
		// hide all four rows, then show each row whose code appears; unknown codes are ignored.
		if(payTypeUse != null && payTypeUse.size()>0){
			relativeZhifubao.setVisibility(View.GONE);
			relativeWeixin.setVisibility(View.GONE);
			relativeBank.setVisibility(View.GONE);
			relative_test.setVisibility(View.GONE);
			for (String payType : payTypeUse) {
				if(payType.equals("1")){
					relativeZhifubao.setVisibility(View.VISIBLE);
				}else if(payType.equals("2")){
					relativeWeixin.setVisibility(View.VISIBLE);
				}else if(payType.equals("3")){
					relativeBank.setVisibility(View.VISIBLE);
				}else if(payType.equals("4")){
					relative_test.setVisibility(View.VISIBLE);
				}
			}
		}
		return view;
	}
	

	private View.OnClickListener onBackLisener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			KeyBoardUtil.hideSoftKeyBoard(getActivity(), v);
			performBack();

		}
	};
	/** 查看会员说明 */
	private View.OnClickListener headerAdvantageLisener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			performGoAction("gotoUpdataAdvantageFragment", null);
		}
	};
	private View.OnClickListener payClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the success screen at once with no arguments, so no order is created and no
			// paystate is passed.
			performGoAction("gotoVipPaySuccessFragment", null);
		}
	};
	
	/** 本地测试 */
	private View.OnClickListener testPayClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Creates the order with whatever pay_channel the passed-in order already carries.
			payOrder();
		}
	};
	
	private void payOrder(){
		// Sends the order fields to the server; the callback then builds the arguments for the
		// success screen.
		PatientManager.getInstance().setOrderCrreat(getActivity(),payOrder.patient_id, payOrder.doctor_id, payOrder.product_id, payOrder.product_name, payOrder.product_number, payOrder.pay_channel, new DataHandler() {

			@Override
			public void onData(int code, String message, Object result) {
				Bundle bundle = new Bundle();
				bundle.putString("productname", payOrder.product_name);
				bundle.putString("doctorname", payOrder.doctor_name);
				bundle.putString("start", payOrder.start_time);
				bundle.putString("end",payOrder.end_time);
				// paystate is 1 when paid, 2 when the weixin order was created but WXpaytest
				// returns false, and 0 when creation did not return code 1. The weixin branch
				// expects the result to be a JSONObject holding order_id.
				if (code==1 && payOrder.pay_channel == 2) {
					// 微信支付：订单已建，支付成功由微信通知服务器；未支付则提示重新支付
					bundle.putInt("paystate", new WxPay(getActivity()).WXpaytest(((JSONObject) result).optString("order_id")) ? 1 : 2);
				} else if (code==1) {
					bundle.putInt("paystate", 1);
				}else {
					bundle.putInt("paystate", 0);
				}
				// Passes the upgrade flag from this fragment's arguments on to the success screen.
				bundle.putBoolean("updata",updata);
				performGoAction("gotoVipPaySuccessFragment", bundle);
			}
		});
	}
	
	/** 微信支付 */
	private View.OnClickListener wxPayclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Set before payOrder() so its callback takes the weixin branch; the change stays on
			// the shared order, so a later test tap also uses channel 2.
			payOrder.pay_channel = 2;
			payOrder();
		}
	};
}
