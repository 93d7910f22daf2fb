/*
 * Backs the doctor list with a reusable row per doctor. Each row shows an avatar, nickname, job
 * title, hospital plus department, and an optional service icon. A letter header appears only
 * where a doctor's alpha differs from the row above. Row views are recycled: each one keeps its
 * ViewHolder as its tag, so getView only refills the widgets. Both images come from
 * ImageLoaderUtil, using download URLs built by AppContext from picture ids.
 */
package com.brarania.patient.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarania.common.AppContext;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.UserInfo;
import com.brarania.common.ui.common.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welsanex.askdr.R;

import java.util.List;

/**
 * ClassName: AtozAdapterPatient <br>
 * Function: 患者端"我的医生"列表: 按字母分组(每组第一行显示字母), 一行显示医生头像, 姓名, 职称, 医院科室和所购服务的图标. <br>
 * The list must be ordered by alpha, as the headers only compare neighbours (like AtozAdapter).
 */
public class AtozAdapterPatient extends BaseAdapter {

	/**
	 * Held by reference, not copied, so the caller's later changes show once notifyDataSetChanged
	 * is called.
	 */
	private List<Doctor> list;
	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public AtozAdapterPatient(Context context, List<Doctor> list, ImageLoader imageLoader,
			DisplayImageOptions options) {
		this.context = context;
		this.list = list;
		this.imageLoader = imageLoader;
		this.options = options;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so the adapter can be set before any data arrives.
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
		ViewHolder holder;
		if (convertView == null) {
			// Passing parent with false applies the parent's layout params without attaching the
			// row to it.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_simple_user_patient, parent, false);
			holder = new ViewHolder();
			holder.alphaTxt = (TextView) convertView.findViewById(R.id.txt_alpha);
			holder.headImgView = (ImageView) convertView.findViewById(R.id.imgView_head);
			holder.nameTxt = (TextView) convertView.findViewById(R.id.txt_name);
			holder.jobTitleTxt = (TextView) convertView.findViewById(R.id.job_title);
			holder.hospitalTxt = (TextView) convertView.findViewById(R.id.txt_hospital_name);
			holder.productIcon = (ImageView) convertView.findViewById(R.id.tubiao);
			// Keeping the holder as the tag lets a recycled row skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Doctor doctor = list.get(position);
		UserInfo item = doctor.getUserInfo();
		String alpha = item.getAlpha();
		// Only neighbours are compared. For alphas a, a, b, row 0 shows "A", row 1 hides its
		// header and row 2 shows "B".
		if (position == 0 || !list.get(position - 1).getUserInfo().getAlpha().equals(alpha)) {
			holder.alphaTxt.setVisibility(View.VISIBLE);
			holder.alphaTxt.setText(alpha.toUpperCase());
		} else {
			// GONE must be set explicitly, because a recycled row may still carry a visible header
			// from another position.
			holder.alphaTxt.setVisibility(View.GONE);
		}

		holder.nameTxt.setText(item.getNickName());
		holder.jobTitleTxt.setText(textOf(doctor.getJobTitle()));
		// Null fields become empty strings, so "null" is never shown. A hospital with no
		// department shows as the hospital name followed by a space.
		holder.hospitalTxt.setText(textOf(doctor.getHospitalName()) + " " + textOf(doctor.getDepartmentName()));

		// A recycled row first gets the default picture, so the previous doctor's does not linger.
		holder.headImgView.setImageResource(R.drawable.icon_header_default);
		ImageLoaderUtil.getInstance().loadImage(imageLoader,
				AppContext.getAppContext().getDownloadUrl(item.getProfilePictureThumbnailId()),
				holder.headImgView, options);

		// "0" or empty: no service bought from this doctor.
		String iconId = doctor.getProduct_icon_id();
		// A null, empty or "0" id hides the icon.
		if (iconId == null || iconId.isEmpty() || iconId.equals("0")) {
			holder.productIcon.setVisibility(View.GONE);
		} else {
			// VISIBLE is set explicitly, because a recycled row may have been hidden for another
			// doctor.
			holder.productIcon.setVisibility(View.VISIBLE);
			ImageLoaderUtil.getInstance().loadImage(imageLoader,
					AppContext.getAppContext().getDownloadUrl(iconId), holder.productIcon);
		}
		return convertView;
	}

	private static String textOf(String s) {
		return s == null ? "" : s;
	}

	static class ViewHolder {
		TextView alphaTxt;
		ImageView headImgView;
		TextView nameTxt;
		TextView jobTitleTxt;
		TextView hospitalTxt;
		ImageView productIcon;
	}
}
