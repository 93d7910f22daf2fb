/*
 * Shows a grid of photos for choosing a profile picture, built on the shared album screen. The
 * creation arguments tell it whether it serves the patient app, and in that case the title bar
 * gets a green background. The grid uses the adapter from createAdapter, a link opens the full
 * album list, and the back button clears the selected flag of each chosen image before closing the
 * activity.
 */
package com.brarania.common.ui.common;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanex.askdr.R;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlbumForProfilePictureFragment extends AlbumFragment {

	private static Logger logger = LoggerFactory
			.getLogger(AlbumForProfilePictureFragment.class);

	private boolean isPatient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate so the flag is known before onCreateView sets the title bar color; a
		// missing "isPatient" argument reads as false.
		isPatient = getArguments().getBoolean("isPatient");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View albumview = inflater.inflate(
				R.layout.fragment_album_for_profile_picture, null);
		tv_size = (TextView) albumview.findViewById(R.id.tv_size);

		RelativeLayout relativeLayoutNav = (RelativeLayout) albumview.findViewById(R.id.relative_nav);

		// 设置个人端统一的主题颜色
		if (isPatient) {
			// The color is only set for the patient app; otherwise the layout's own background
			// stays.
			relativeLayoutNav.setBackgroundColor(Color.parseColor("#31B26B"));
		}

		TextView tv_otherPics = (TextView) albumview
				.findViewById(R.id.tv_otherPics);
		gridView = (GridView) albumview.findViewById(R.id.gridview_photo);
		gridView.setSelector(new ColorDrawable(0)); // 设置gridview 在拖动时去掉item的黑框
		gridView.setAdapter(mAdapter);
		// Invalidating the data makes the grid rebuild its rows from the adapter just attached.
		mAdapter.notifyDataSetInvalidated();
		tv_otherPics.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoAlbumList();
			}
		});

		ImageView cancel = (ImageView) albumview.findViewById(R.id.imgView_title_back);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each selected item has its isSelected flag cleared so that none of them still
				// counts as selected after the screen is left without choosing.
				Iterator<ImageItem> iterator = selectedImageList.iterator();
				while (iterator.hasNext()) {
					iterator.next().isSelected = false;
				}
				getActivity().finish();
			}
		});

		logger.debug("AlbumForProfilePictureFragment==============================onCreateView " + imageBucket);

		return albumview;
	}

	@Override
	protected AlbumFragment.ImageGridCursorAdapter createAdapter() {
		// Replaces the base grid adapter so this screen uses the item_photo_grid row layout.
		return new AlbumFragment.ImageGridCursorAdapter(getActivity(),
				R.layout.item_photo_grid, null, 9, false, 2);
	}

}
