/*
 * Lists the current patient's doctor products for a VIP upgrade and refreshes them each time the
 * fragment resumes. fetchData asks the server for the products, and a non-empty answer goes into
 * the list that the adapter shows. onCreateView creates that list and adapter, so the fetch
 * callback needs the view to have been built first. The title bar's back and help buttons navigate
 * away.
 */
package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.PatientManager;
import com.brarania.common.model.DoctorProducts;
import com.brarania.common.model.Patient;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.patient.ui.adapter.VipUpdateAdapter;

import java.util.ArrayList;
import java.util.List;

/**@category 升级vip服务
 */

public class VipServiceFragment extends AbsBaseFragment {
	private ListView lstViewRefresh;
	private VipUpdateAdapter vipUpdateAdapter;
	/**
	 * Handler on the creating thread, used to defer the refresh in onResume.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds at most one element: the whole DoctorProducts answer, passed to the adapter as one
	 * wrapper.
	 */
	private List<DoctorProducts> doctorProductsList;
	private TextView txtviewNotifyMesage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fetchData();
	}

	private void fetchData() {
		
		 // The patient id comes from the signed-in user held by AppContext, cast to Patient.
		 Patient info=(Patient)AppContext.getAppContext().getCurrentUser();
				 PatientManager.getInstance().getdoctorProducts(getActivity(), info.getPatientId(),  new DataHandler<DoctorProducts>() {

					@Override
					public void onData(int code, String message, DoctorProducts docProduces) {
		
				// A non-empty answer replaces the list contents instead of appending, so repeated
				// fetches from onCreate and onResume don't stack duplicates. An empty answer
				// leaves the old contents on screen.
				if(docProduces.doctor_products.size()>0){
					doctorProductsList.clear();
					doctorProductsList.add(docProduces);
					vipUpdateAdapter.notifyDataSetChanged();				
				}else
				{
					Log.e("数据返回失败", "fails");
				}
			
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_vipservice,
				null);
		ImageButton btnLeft = (ImageButton) view
				.findViewById(R.id.txtview_left);
		TextView textViewRight = (TextView) view
				.findViewById(R.id.txtview_right);
		TextView textViewTitle = (TextView) view.findViewById(R.id.txt_title);

		textViewTitle.setText(R.string.upload);
		textViewRight.setText(R.string.help);
		btnLeft.setOnClickListener(onBackLisener);
		textViewRight.setOnClickListener(helpLisener);

		lstViewRefresh = (ListView) view.findViewById(R.id.refreshlistview);
		// A fresh list and adapter are made each time the view is built, and the fetch callback
		// writes into the current pair.
		doctorProductsList = new ArrayList<DoctorProducts>();
		vipUpdateAdapter = new VipUpdateAdapter(getActivity(),
				doctorProductsList, this);
		lstViewRefresh.setAdapter(vipUpdateAdapter);

		return view;
	}

	private View.OnClickListener onBackLisener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			KeyBoardUtil.hideSoftKeyBoard(getActivity(), v);

			performBack();

		}
	};
	private View.OnClickListener helpLisener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The help text on the right opens the advantages screen.
			performGoAction("gotoUpdataAdvantageFragment", null);
		}
	};
	private View.OnClickListener headerAdvantageLisener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 performGoAction("gotoHelpFragment", null);
		}
	};
	/** 返现锦囊 */
	private View.OnClickListener cashBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 performGoAction("gotoCashBackStepFragment", null);
		}
	};
	

	@Override
	public void onResume() {
		super.onResume();
		// Posted instead of called directly so the fetch runs after the resume has finished.
		// Together with the call in onCreate, the first display sends two requests.
		handler.post(new Runnable() {
			@Override
			public void run() {
				fetchData();
			}
		});
	}

}
