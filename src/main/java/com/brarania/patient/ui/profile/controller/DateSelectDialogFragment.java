package com.brarania.patient.ui.profile.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.brarania.common.AppContext;
import com.brarania.common.ui.adapter.WheelAdapter;
import com.brarania.common.ui.common.OnWheelChangedListener;
import com.brarania.common.ui.common.WheelView;
import com.welsanex.askdr.R;

import java.util.Calendar;

/**
 * ClassName: DateSelectDialogFragment <br>
 * Function: 生日选择对话框: 年/月/日三个滚轮, 确定后把日期交给目标Fragment的DateSelectInterface. <br>
 * Arguments "year", "month" (1-12) and "day" preset the wheels; 0 (or none) means today. The
 * years run from 1900 to this year, and the days follow the chosen month. Without a target
 * fragment that implements the interface, AppContext's date callback gets the date.
 */
public class DateSelectDialogFragment extends DialogFragment {

	private static final int START_YEAR = 1900;

	public interface DateSelectInterface {
		/**
		 * @param month 1-12
		 */
		void setDate(int year, int month, int day);
	}

	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.timepicker, null);
		yearWheel = (WheelView) view.findViewById(R.id.year);
		monthWheel = (WheelView) view.findViewById(R.id.month);
		dayWheel = (WheelView) view.findViewById(R.id.day);
		// The layout also has hour and minute wheels; a birthday needs neither.
		hide(view.findViewById(R.id.hour));
		hide(view.findViewById(R.id.min));

		Calendar today = Calendar.getInstance();
		int thisYear = today.get(Calendar.YEAR);
		Bundle args = getArguments();
		int year = args != null ? args.getInt("year") : 0;
		int month = args != null ? args.getInt("month") : 0;
		int day = args != null ? args.getInt("day") : 0;
		if (year <= 0 || month <= 0 || day <= 0) {
			year = thisYear;
			month = today.get(Calendar.MONTH) + 1;
			day = today.get(Calendar.DAY_OF_MONTH);
		}

		yearWheel.setAdapter(new NumericAdapter(START_YEAR, thisYear, "年"));
		monthWheel.setAdapter(new NumericAdapter(1, 12, "月"));
		yearWheel.setCurrentItem(year - START_YEAR);
		monthWheel.setCurrentItem(month - 1);
		updateDays();
		dayWheel.setCurrentItem(day - 1);

		OnWheelChangedListener daysFollow = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		yearWheel.addChangingListener(daysFollow);
		monthWheel.addChangingListener(daysFollow);

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.birthday)
				.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deliverDate();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	private void hide(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Gives the day wheel as many days as the chosen month has (February by the chosen year); the
	 * day moves back to the last one when it no longer exists.
	 */
	private void updateDays() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(START_YEAR + yearWheel.getCurrentItem(), monthWheel.getCurrentItem(), 1);
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		WheelAdapter current = dayWheel.getAdapter();
		if (current == null || current.getItemsCount() != days) {
			dayWheel.setAdapter(new NumericAdapter(1, days, "日"));
		}
	}

	private void deliverDate() {
		int year = START_YEAR + yearWheel.getCurrentItem();
		int month = monthWheel.getCurrentItem() + 1;
		int day = dayWheel.getCurrentItem() + 1;
		DateSelectInterface callback = null;
		if (getTargetFragment() instanceof DateSelectInterface) {
			callback = (DateSelectInterface) getTargetFragment();
		} else if (AppContext.getAppContext().getDataSelectCallback() != null) {
			callback = AppContext.getAppContext().getDataSelectCallback();
		}
		if (callback != null) {
			callback.setDate(year, month, day);
		}
	}

	/**
	 * The numbers min..max, each followed by a unit such as "年".
	 */
	private static class NumericAdapter implements WheelAdapter {
		private final int min;
		private final int max;
		private final String unit;

		NumericAdapter(int min, int max, String unit) {
			this.min = min;
			this.max = max;
			this.unit = unit;
		}

		@Override
		public int getItemsCount() {
			return max - min + 1;
		}

		@Override
		public String getItem(int index) {
			if (index < 0 || index >= getItemsCount()) {
				return null;
			}
			return (min + index) + unit;
		}

		@Override
		public int getMaximumLength() {
			return String.valueOf(max).length() + unit.length();
		}
	}
}
