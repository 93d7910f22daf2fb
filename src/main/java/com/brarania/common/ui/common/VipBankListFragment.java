/*
 * Lists VIP banks loaded from the local database, with letter headers and a side index for jumping
 * between letters, and returns the tapped bank to the previous screen. onCreate fills the shared
 * list, and init binds it to LetterAdapter, which holds the same list object. Touching a letter in
 * the side index scrolls to the first bank with that index character. It also shows the letter in
 * an overlay that a delayed Runnable hides again. Tapping a row goes back with that bank under
 * VIPBANK.
 */
package com.brarania.common.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.BankManager;
import com.brarania.common.model.VipBank;

import java.util.ArrayList;
import java.util.List;

public class VipBankListFragment extends AbsBaseFragment {

	private View homeView;

	/**
	 * One list is shared by the fragment, the adapter and the letter lookup; it is changed only in
	 * place so all three stay in step.
	 */
	private List<VipBank> list = new ArrayList<VipBank>();
	private LetterListView letterListView;
	private LetterAdapter adapter;
	private ListView listView;
	private TextView overlay;
	private OverlayThread overlayThread;
	private Handler handler;
	/**
	 * Only tints the title bar; the list works the same either way.
	 */
	private boolean isPatient = false;


	
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgView_title_back:
				performBack();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
			isPatient = getArguments().getBoolean("isPatient");
		List<VipBank> tempList = BankManager.getInstance().getBankListfromDB();
		if (tempList != null) {
			list.clear();
			list.addAll(tempList);
			// On a first creation the adapter does not exist yet, since init builds it in
			// onCreateView, so the list is already filled when it is bound.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		homeView = inflater.inflate(R.layout.fragment_vip_bank_list, container,
				false);

		overlay = (TextView) homeView.findViewById(R.id.overlay);

		RelativeLayout relativeLayout = (RelativeLayout) homeView
				.findViewById(R.id.relLayout_title);

		if (isPatient) {
			relativeLayout.setBackgroundColor(getResources().getColor(
					R.color.patient_update_bg));
		}

		ImageView imgBack = (ImageView) homeView.findViewById(R.id.imgView_title_back);
		imgBack.setOnClickListener(listener);

		init();

		return homeView;
	}

	private void init() {
		handler = new Handler();
		overlayThread = new OverlayThread();
		// Hidden until a letter is touched.
		overlay.setVisibility(View.INVISIBLE);

		listView = (ListView) homeView.findViewById(R.id.lstView_doctor);

		letterListView = (LetterListView) homeView
				.findViewById(R.id.letterLstView);
		letterListView
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		adapter = new LetterAdapter(getActivity(), list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				// Row positions map directly to list indexes because the list view has no header
				// rows.
				VipBank bank = list.get(position);
				bundle.putSerializable("VIPBANK", bank);
				performBack(bundle);
			}
		});
	}

	private class LetterListViewListener implements
			LetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					// Takes the first bank whose index character equals the touched letter
					// exactly; with no match the scroll position stays where it is.
					if (list.get(i).getIndexChar().equals(s)) {
						listView.setSelection(i);
						break;
					}
				}
			}
			overlay.setText(s);
			overlay.setVisibility(View.VISIBLE);
			// Removing the pending hide restarts the timer, so while the finger keeps moving the
			// overlay stays up and vanishes 1500 ms after the last letter change.
			handler.removeCallbacks(overlayThread);
			handler.postDelayed(overlayThread, 1500);
		}

	}

	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			// Posted through the handler created in init, so it runs on the UI thread and may
			// change the view.
			overlay.setVisibility(View.GONE);
		}

	}

	class LetterAdapter extends BaseAdapter {
		Context context;
		List<VipBank> list;

		public LetterAdapter(Context context, List<VipBank> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHodler holder = null;
			// Rows are recycled: a new row inflates and caches its views in a holder tag, and a
			// reused row reads them back.
			if (convertView == null) {
				holder = new ViewHodler();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_bank, null);

				holder.txt_alpha = (TextView) convertView
						.findViewById(R.id.txt_alpha);
				holder.txt_name = (TextView) convertView
						.findViewById(R.id.txt_name);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHodler) convertView.getTag();
			}

			VipBank item = list.get(position);
			holder.txt_name.setText(item.getBankName());
			if (position == 0) {
				holder.txt_alpha.setVisibility(View.VISIBLE);
				holder.txt_alpha.setText(item.getIndexChar().toUpperCase());
			} else {
				VipBank lastItem = list.get(position - 1);

				// Headers assume the list is grouped by index character: for A, A, B the header
				// shows on rows 0 and 2 and is hidden on row 1.
				if (lastItem.getIndexChar().equals(item.getIndexChar())) {
					// GONE rather than INVISIBLE, so a recycled row that showed a header does not
					// keep that header's space.
					holder.txt_alpha.setVisibility(View.GONE);
				} else {
					holder.txt_alpha.setVisibility(View.VISIBLE);
					holder.txt_alpha.setText(item.getIndexChar().toUpperCase());
				}
			}

			return convertView;
		}

		class ViewHodler {
			TextView txt_alpha, txt_name;
			ImageView icon;
		}
	}
}
