/*
 * Feeds a list of Hospital entries to an Android list view on the region selector screen, one row
 * per entry, using the hospital-list row layout. Recycled rows are reused through a view holder
 * kept in the row's tag. Each row shows the hospital name and, when it is non-null, the area name
 * on a second line. Tapping the name reports the entry's id, as an integer, and its name to the
 * owning fragment.
 */
package com.brarania.common.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.model.Hospital;
import com.brarania.doctor.ui.login.controller.RegionSelectorFragment;

import java.util.List;

public class HospitalsAdapter extends BaseAdapter{
	RegionSelectorFragment regionSelectorFragment;
	List<Hospital> list;

	public HospitalsAdapter(RegionSelectorFragment regionSelectorFragment, List<Hospital> list) {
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
			convertView = LayoutInflater.from(regionSelectorFragment.getActivity()).inflate(R.layout.item_hospital_list, null);
			holder = new  viewHolder();
			holder.txt_hospital_name = (TextView) convertView.findViewById(R.id.txt_hospital_name);
			holder.txt_area_name = (TextView)convertView.findViewById(R.id.txt_area_name);
			convertView.setTag(holder);
			
		}else{
			holder = (viewHolder) convertView.getTag();
		}
		// Both branches set the area line's visibility, because a recycled row may otherwise keep
		// the hidden or shown state of an earlier hospital.
		if(list.get(position).getAreaName() == null){
			holder.txt_area_name.setVisibility(View.GONE);
			holder.txt_hospital_name.setText(list.get(position).getName());
		}else{
			holder.txt_area_name.setText(list.get(position).getAreaName());
			holder.txt_area_name.setVisibility(View.VISIBLE);
			holder.txt_hospital_name.setText(list.get(position).getName());
		}
		// The listener is replaced on each bind so that a reused row acts on the hospital now at
		// this position.
		holder.txt_hospital_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Integer.valueOf turns an id such as "7" into 7; an id that is not a number
				// throws NumberFormatException when the name is tapped.
				regionSelectorFragment.OnHospitalClick(Integer.valueOf(list.get(position).getId()), list.get(position).getName());
			}
		});
		return convertView;
	}

	class viewHolder{
		TextView txt_hospital_name;
		TextView txt_area_name;
	}

}
