/*
 * Feeds a list of Department entries to an Android list view on the region selector screen. It
 * builds one row per entry from the hospital-list row layout and reuses recycled rows through a
 * view holder stored in the row's tag. Each row shows the department name, plus a second line with
 * the total name when that value is non-null. Tapping the name hands the entry's id, as an
 * integer, and its name back to the owning fragment.
 */
package com.brarania.common.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.model.Department;
import com.brarania.doctor.ui.login.controller.RegionSelectorFragment;

import java.util.List;

public class DepartmentAdapter extends BaseAdapter{
	RegionSelectorFragment regionSelectorFragment;
	List<Department> list;
	public DepartmentAdapter(RegionSelectorFragment  regionSelectorFragment, List<Department> list){
		this.regionSelectorFragment = regionSelectorFragment;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		viewHolder holder;
		if(convertView == null){
			// The row is inflated with the fragment's activity as its context, so rows are built
			// only while the fragment has an activity.
			convertView = LayoutInflater.from(regionSelectorFragment.getActivity()).inflate(R.layout.item_hospital_list, null);
			holder = new  viewHolder();
			holder.txt_hospital_name = (TextView) convertView.findViewById(R.id.txt_hospital_name);
			holder.txt_area_name = (TextView)convertView.findViewById(R.id.txt_area_name);
			convertView.setTag(holder);
			
		}else{
			holder = (viewHolder) convertView.getTag();
		}

		// Visibility is set in both branches because a recycled row may still show the second line
		// from the entry it held before.
		if(list.get(position).getTheTotalName() == null){
			holder.txt_area_name.setVisibility(View.GONE);
			holder.txt_hospital_name.setText(list.get(position).getName());
		}else{
			holder.txt_area_name.setText(list.get(position).getTheTotalName());
			holder.txt_area_name.setVisibility(View.VISIBLE);
			holder.txt_hospital_name.setText(list.get(position).getName());
		}
		// A fresh listener is bound on every call so that a recycled row reports its current
		// position, not the position it was first built for.
		holder.txt_hospital_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The string id goes through Integer.valueOf, so an id of "12" arrives as 12, and
				// a non-numeric id throws NumberFormatException on tap.
				regionSelectorFragment.OnDepartmentClick(Integer.valueOf(list.get(position).getId()), list.get(position).getName());
			}
		});
		return convertView;
	}

	class viewHolder{
		TextView txt_hospital_name;
		TextView txt_area_name;
	}


}
