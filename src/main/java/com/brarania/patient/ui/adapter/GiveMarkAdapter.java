/*
 * Binds each doctor rating in the list given at construction to one row of a list view. getView
 * inflates a row or reuses one, then fills in the name, disease text, day, rating text and star
 * value. It hides the disease and text lines when their strings are empty. formatDay cuts the
 * creation time string down to its year-month-day part before it is shown.
 */
package com.brarania.patient.ui.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.model.RatttingDoctor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("unused")
public class GiveMarkAdapter extends BaseAdapter {

	private Context context;
	private AppContext appcontext;
	private FragmentActivity activity;
	/**
	 * Kept by reference, not copied, so the row count follows whatever the caller's list holds
	 * when the list view asks.
	 */
	private ArrayList<RatttingDoctor.Rattings> ratings;

	public GiveMarkAdapter(FragmentActivity activity,
			ArrayList<RatttingDoctor.Rattings> list) {
		this.context = activity;
		this.activity = activity;
		appcontext = AppContext.getAppContext();
		this.ratings = list;
	}

	@Override
	public int getCount() {
		return ratings.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int i, View view, ViewGroup arg2) {

		ViewHodler hodler;
		// Only a new row is inflated and has its child views looked up; the holder saved in the
		// tag lets recycled rows skip findViewById.
		if (view == null) {
			hodler = new ViewHodler();
			view = View.inflate(context, R.layout.item_doctor_mark, null);
			hodler.small_ratingbar = (RatingBar) view.findViewById(R.id.small_ratingbar);
			hodler.txtview_username = (TextView) view.findViewById(R.id.txtview_username);
			hodler.txtview_major = (TextView) view.findViewById(R.id.txtview_major);
			hodler.txtview_data = (TextView) view.findViewById(R.id.txtview_data);
			hodler.txtview_content = (TextView) view.findViewById(R.id.txtview_content);
			view.setTag(hodler);
		}else {
			hodler = (ViewHodler)view.getTag();
		}
		// Both lines are made visible again first, because a recycled row may still be hidden from
		// an earlier item with an empty disease or text.
		hodler.txtview_major.setVisibility(View.VISIBLE);
		hodler.txtview_content.setVisibility(View.VISIBLE);

		RatttingDoctor.Rattings rattings = ratings.get(i);

		if (rattings.patient_diseases.isEmpty()) {
			hodler.txtview_major.setVisibility(View.GONE);
		} else {
			hodler.txtview_major.setText(rattings.patient_diseases);
		}

		hodler.txtview_username.setText(rattings.patient_user_name);
		hodler.txtview_data.setText(this.formatDay(rattings.created_time));

		if (!rattings.rating_text.isEmpty()) {
			hodler.txtview_content.setText(rattings.rating_text.trim());
		} else {
			hodler.txtview_content.setVisibility(View.GONE);
		}

		// The star value is the grade field as it stands, with no scaling.
		hodler.small_ratingbar.setRating(rattings.grade);
		return view;
	}

	private String formatDay(String created_times) {
		// Parsing and formatting use the same day pattern, and parse reads from the start of the
		// string and ignores what follows the day, so any time-of-day part is left out of the
		// shown value.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date data = null;
		try {
			data = simpleDateFormat.parse(created_times);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Unparseable input is shown as it came
		if (data == null) {
			return created_times;
		}
		String date = simpleDateFormat.format(data);
		return date;
	}

/**
 * Static, so holders keep no reference to the adapter; one is stored in each row's tag.
 */
static	class ViewHodler {
		RatingBar small_ratingbar;
		TextView txtview_username;
		TextView txtview_data;
		TextView txtview_major;
		TextView txtview_content;
	}
}
