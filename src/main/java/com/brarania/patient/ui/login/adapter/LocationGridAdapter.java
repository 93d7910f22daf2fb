package com.brarania.patient.ui.login.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarania.common.model.AreaAddress;
import com.welsanex.askdr.R;

import java.util.List;

/**
 * ClassName: LocationGridAdapter <br>
 * Function: 地区选择的网格: 一格显示一个省/市/县的简称. <br>
 * The cells do not take clicks; the GridView's item click picks the area.
 */
public class LocationGridAdapter extends BaseAdapter {

	private Context context;
	private List<AreaAddress> list;

	public LocationGridAdapter(Context context, List<AreaAddress> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_location_gridview, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.btn_region_itme);
		name.setText(list.get(position).getShortName());
		// A Button would swallow the tap meant for the grid.
		name.setClickable(false);
		name.setFocusable(false);
		return convertView;
	}
}
