/*
 * Shows the result of a VIP payment or of a refund request. onCreate reads the flags and, for
 * payments, the pay state, product, doctor and validity dates from the arguments. onCreateView
 * then picks the text and icon: a fixed refund message when "cashBack" is true, otherwise success
 * for paystate 1, processing for 0 and not-detected for 2. The main button finishes the activity
 * and, when "updata" was true, goes on to VIP service.
 */
package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.uiflow.UITransition;
import com.brarania.common.util.KeyBoardUtil;

public class VipPaySuccessFragment extends AbsBaseFragment {

	private int payState;
	private String productname;
	private String doctorName;
	private String start;
	private String end;
	private boolean update;
	private boolean cashBack;

	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments both flags stay false and payState stays 0, so the screen shows the
		// processing state.
		if (getArguments() != null) {
			update = getArguments().getBoolean("updata");
			cashBack = getArguments().getBoolean("cashBack");
		}
		// Payment fields are read only when this is not a refund; on a refund screen they stay
		// null or 0.
		if (!cashBack && getArguments() != null) {
			payState = getArguments().getInt("paystate");
			productname = getArguments().getString("productname");
			start = getArguments().getString("start");
			end = getArguments().getString("end");
			doctorName = getArguments().getString("doctorname");
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_common_paystate, null);
		ImageButton btnLeft = (ImageButton) view.findViewById(R.id.txtview_left);
		TextView textViewRight = (TextView) view.findViewById(R.id.txtview_right);
		textViewRight.setVisibility(View.INVISIBLE);
		TextView textViewTitle = (TextView) view.findViewById(R.id.txt_title);
		TextView txtview_paytips = (TextView) view.findViewById(R.id.txtview_paytips);
		TextView txtview_tips1 = (TextView) view.findViewById(R.id.txtview_tips1);
		TextView txtview_tips2 = (TextView) view.findViewById(R.id.txtview_tips2);
		if (cashBack) {
			txtview_tips1.setText("询医会在10个工作日内处理退款，请耐心等待");
			txtview_tips1.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			txtview_tips2.setVisibility(View.GONE);
		}
		ImageView imgview_payicon = (ImageView) view.findViewById(R.id.imgview_payicon);
		// Success is the default icon; each payment branch sets its own, and a paystate outside 0
		// to 2 keeps this one along with the layout's own first line.
		imgview_payicon.setBackgroundResource(R.drawable.success);
		Button btnPaySuccess = (Button) view.findViewById(R.id.btn_paysuccess);
		btnPaySuccess.setOnClickListener(paySuccessOnclick);
		textViewTitle.setText(R.string.complete);
		btnLeft.setOnClickListener(onBackLisener);
		if (!cashBack) {
			txtview_tips2.setVisibility(View.VISIBLE);
			if (payState == 1) {
				txtview_tips1.setText("恭喜您成为" + doctorName + "医生的" + productname + "用户！");
				txtview_tips2.setText("有效期截止到------ 至 -------");
				txtview_tips2.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				imgview_payicon.setBackgroundResource(R.drawable.success);
				txtview_paytips.setText("支付成功");
			} else if (payState == 0) {
				txtview_tips1.setText("由于网络原因寻医还在处理支付信息");
				txtview_tips2.setText("您现在还可以继续使用询医，我们会在支付成功后启动升级服务第一时间通知您。");
				imgview_payicon.setBackgroundResource(R.drawable.payloading);
				txtview_paytips.setText("处理中");
			} else if (payState == 2) {
				txtview_tips1.setText("询医未加你侧出您有支付行为，请重新支付");
				txtview_paytips.setText("已支付？");
				// For state 2 the button keeps paySuccessOnclick; only its label changes.
				btnPaySuccess.setText("重新支付");
				txtview_tips2.setVisibility(View.INVISIBLE);
				imgview_payicon.setBackgroundResource(R.drawable.whypay);
			}
			// Runs after every branch except processing, so it replaces the second line set for
			// state 1. For state 2 that line is already invisible.
			if (payState != 0) {
				txtview_tips2.setText("有效期" + start + "至" + end);
			}
		}
		return view;
	}

	private OnClickListener paySuccessOnclick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// finish() only requests the close, so the following call still runs in this click.
			// With update set it goes to VIP service; otherwise
			// UITransition.setActivityStartRightIn is applied to the finishing activity.
			getActivity().finish();
			if (update) {
				performGoAction("gotoVipService", null);
			} else {
				UITransition.setActivityStartRightIn(getActivity());
			}
		}
	};
	
	private OnClickListener onBackLisener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			KeyBoardUtil.hideSoftKeyBoard(getActivity(), v);
			performBack();
		}
	};
}
