/*
 * Shows a full-screen, focusable popup whose layout holds a ListView filled with one row per given
 * string, centred over the current fragment's view as soon as it is constructed. Rows are built by
 * the inner adapter, which reuses recycled row views through a holder. Helpers find views in the
 * layout by id to set text, attach click handlers, or close the popup.
 */
package com.brarania.common.ui.common.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.BaseFragmentActivity;

import java.util.List;

public class ListSelectPopUpWindow extends PopupWindow {

	private View layout;
	private ListSelectPopUpWindow popwindow;

	/**
	 * Caches the row's text view in the row tag, so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		public TextView txt_name;
	}

	public ListSelectPopUpWindow(Context context, int myLayout,
			List<String> list) {
		super(context);

		// The supplied layout must contain a ListView with id listView, which setAdapter below
		// relies on.
		layout = LayoutInflater.from(context).inflate(myLayout, null);

		ListView listView = (ListView) layout.findViewById(R.id.listView);
		ListAdapter adapter = new ListAdapter(list);
		listView.setAdapter(adapter);

		setContentView(layout);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		// Being focusable lets the back key close the popup, and outside touches close it as well.
		setFocusable(true);
		setOutsideTouchable(true);

		ColorDrawable dw = new ColorDrawable();
		dw.setAlpha(180);
		setBackgroundDrawable(dw);

		show();
	}

	private void show() {

		AppContext app = AppContext.getAppContext();

		BaseFragmentActivity currentActivity = app.getCurrentActivity();
		// The popup is anchored to the current fragment's root view, so an activity and fragment
		// with a view must exist when this runs.
		View parent = currentActivity.getCurrentFragment().getView();
		showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	class ListAdapter extends BaseAdapter {

		private List<String> list;

		ListAdapter(List<String> list) {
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
			// Every row reports id 0; rows are told apart only by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			// A null convertView means a fresh row; otherwise the recycled row's holder is reused
			// and only its text changes.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(AppContext.getAppContext())
						.inflate(R.layout.item_string_list, null);
				viewHolder.txt_name = (TextView) convertView
						.findViewById(R.id.txt_title);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.txt_name.setText((String) getItem(position));

			return convertView;
		}

	}

	public View getPoPView() {
		return layout;
	}

	public void registerClick(int id, View.OnClickListener listener) {

		if (layout.findViewById(id) != null) {
			View clickView = layout.findViewById(id);
			clickView.setOnClickListener(listener);
		}
	}

	public void setTextContent(int id, String str) {

		if (layout.findViewById(id) != null) {
			// The cast requires that the id names a TextView or a subclass of it.
			TextView txtView = (TextView) layout.findViewById(id);
			txtView.setText(str);
		}
	}

	public void registerDismissClick(int id) {

		if (layout.findViewById(id) != null) {
			View clickView = layout.findViewById(id);

			clickView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
		}
	}
}
