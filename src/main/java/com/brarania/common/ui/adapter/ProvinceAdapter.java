/*
 * Lays out a list of Province entries two per row in an Android list view for the region selector
 * screen. The row count is half the list size, rounded up, and row p shows list entries 2p and
 * 2p+1. Rows are reused through a view holder kept in the row's tag. Tapping either half reports
 * that province's id to the owning fragment.
 */
package com.brarania.common.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.model.Province;
import com.brarania.doctor.ui.login.controller.RegionSelectorFragment;

import java.util.List;

public class ProvinceAdapter extends BaseAdapter{
	RegionSelectorFragment regionSelectorFragment;
	List<Province> list;

	public ProvinceAdapter(RegionSelectorFragment regionSelectorFragment, List<Province> list) {
		this.regionSelectorFragment = regionSelectorFragment;
		this.list = list;
	}


	// Two provinces per row
	@Override
	public int getCount() {
		// Rounds up: 4 provinces give 4 / 2 = 2 rows, and 5 give 5 / 2 + 1 = 3 rows, the last
		// holding only one province.
		return list.size() % 2 == 0 ? list.size() / 2 : list.size() / 2 + 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// The position passed here is a list index, not a row number.
		return list.get(position);
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		viewHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(regionSelectorFragment.getActivity()).inflate(R.layout.item_province_list, null);
			holder = new  viewHolder();
			holder.relLayout_left = (RelativeLayout)convertView.findViewById(R.id.relLayout_left);
			holder.relLayout_right = (RelativeLayout)convertView.findViewById(R.id.relLayout_right);
			holder.txt_left = (TextView) convertView.findViewById(R.id.txt_hospital_name_left);
			holder.txt_right = (TextView) convertView.findViewById(R.id.txt_hospital_name_right);
			convertView.setTag(holder);
		}else{
			holder = (viewHolder) convertView.getTag();
		}
		// Row p takes its left entry from index 2p, so row 2 shows index 4 on the left and index 5
		// on the right.
		holder.txt_left.setText(list.get(position*2).getName());
		// The last row has no right item when the list size is odd
		if(position*2 + 1 < list.size()){
			holder.relLayout_right.setVisibility(View.VISIBLE);
			holder.txt_right.setText(list.get(position*2 + 1).getName());
		}else{
			// INVISIBLE rather than GONE keeps the right half's space in the row, so the left half
			// stays where it is on the last row.
			holder.relLayout_right.setVisibility(View.INVISIBLE);
		}
		
		// Listeners are set again on every bind so that a recycled row reports the provinces of
		// its current position.
		holder.relLayout_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				regionSelectorFragment.OnProvinceClick(list.get(position*2).getId());
			}
		});
		
		holder.relLayout_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				regionSelectorFragment.OnProvinceClick(list.get(position*2 + 1).getId());
			}
		});
		
		return convertView;
	}

	class viewHolder{
		TextView txt_left;
		TextView txt_right;
		RelativeLayout relLayout_left;
		RelativeLayout relLayout_right;
	}

}
