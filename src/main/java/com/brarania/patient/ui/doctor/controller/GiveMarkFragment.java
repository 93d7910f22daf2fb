package com.brarania.patient.ui.doctor.controller;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.PatientManager;
import com.brarania.common.model.RatttingDoctor;
import com.brarania.common.model.ToDoctorRattring;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.patient.ui.adapter.GiveMarkAdapter;

import java.util.ArrayList;

public class GiveMarkFragment extends AbsBaseFragment {

	private GiveMarkAdapter giveMarkAdapter;
	private ToDoctorRattring toDoctorRattring;
	private ListView lstViewRefresh;
	private ArrayList<RatttingDoctor.Rattings> ratings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment needs arguments carrying this object; without a bundle getArguments()
		// returns null and this line throws.
		toDoctorRattring = (ToDoctorRattring) getArguments().getSerializable(
				"toDoctorRattring");
		feathData();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_give_mark_item, null);
		ImageButton btnLeft = (ImageButton) view.findViewById(R.id.txtview_left);
		TextView textViewRight = (TextView) view.findViewById(R.id.txtview_right);
		((TextView)view.findViewById(R.id.txt_title)).setText(toDoctorRattring.doctorname);
		textViewRight.setText("我要打分");
		btnLeft.setOnClickListener(onBackLisener);
		textViewRight.setOnClickListener(givemarkClick);
		// The adapter is given this list object, and feathData clears and refills it in place
		// rather than replacing it.
		ratings = new ArrayList<>();
		lstViewRefresh = (ListView) view.findViewById(R.id.refreshlistview);
		giveMarkAdapter = new GiveMarkAdapter(getActivity(), ratings);
		lstViewRefresh.setAdapter(giveMarkAdapter);
		return view;
	}

	private View.OnClickListener onBackLisener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			KeyBoardUtil.hideSoftKeyBoard(getActivity(), v);

			performBack(); // 将不在显示的界面移出栈

		}
	};

	private View.OnClickListener givemarkClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			PatientManager.getInstance().getRatingToDoctorState(getActivity(),
					toDoctorRattring.doctorid, toDoctorRattring.patientid,
					new DataHandler() {
						@Override
						public void onData(int code, String reason, Object data) {
							// 可以打分时加载打分页面，否则提示已打分
							if (code == 1)
							{
								Bundle bundle = new Bundle();
								bundle.putSerializable("passGiveMark",
										toDoctorRattring);
								performGoAction("gotoFragementRatting", bundle);
							} else
							{
								showDialog();
							}
						}
					});

		}
	};

	private void showDialog() {
		final CommonPopUpWindow hasReleaseTip = new CommonPopUpWindow(
				getActivity(), R.layout.dialog_has_mark);
		hasReleaseTip.getPoPView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				hasReleaseTip.dismiss();
			}
		});
		// The popup closes on whichever comes first: a tap on its root view, a tap on layout_bg,
		// or the 2000 ms delayed dismiss below.
		hasReleaseTip.registerDismissClick(R.id.layout_bg);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				hasReleaseTip.dismiss();
			}
		}, 2000);
	}

	private View.OnClickListener headerAdvantageLisener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			performGoAction("gotoHelpFragment", null);
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		feathData();
	}

	private void feathData() {
		// Requests the doctor's ratings with the fixed string arguments "0" and "30"; only code 1
		// replaces the list, so any other code leaves the previous ratings on screen.
		PatientManager.getInstance().getToDoctorList(getActivity(),
				toDoctorRattring.doctorid, "0", "30",
				new DataHandler<RatttingDoctor>() {
					@Override
					public void onData(int code, String reason,
							RatttingDoctor ratttingDoctor) {
						if (code == 1) {// 请求成功时
							ratings.clear();

							ratings.addAll(ratttingDoctor.ratings);

							giveMarkAdapter.notifyDataSetChanged();
						}
					}
				});
	}
}
