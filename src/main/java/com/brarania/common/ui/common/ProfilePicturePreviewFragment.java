/*
 * Shows the current profile picture as a screen-wide square and lets the user pick a replacement
 * from the album. onCreateView reads PROFILE_PIC_ID from the arguments and falls back to a bundled
 * default drawable when it is null or empty. The change button passes isPatient and a one-image
 * limit to the album action. Its result callback loads the chosen file into the same ImageView, so
 * the preview updates in place.
 */
package com.brarania.common.ui.common;

import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.ReturnResult;
import com.brarania.common.business.StorageManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ProfilePicturePreviewFragment extends AbsBaseFragment {
	
	private boolean isPatient;
	/**
	 * Last image picked from the album; it is set only in the album result callback.
	 */
	private ImageItem imageItem;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// isPatient is only forwarded to the album screen; the default picture below depends on
		// the application type instead.
		isPatient = getArguments().getBoolean("isPatient");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_profile_picture_preview, container, false);

		String picId = "";
		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey("PROFILE_PIC_ID")) {
				picId = bundle.getString("PROFILE_PIC_ID");
			}
		}
		
		final ImageView imagePreview = (ImageView) view.findViewById(R.id.image_preview);		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		ViewGroup.LayoutParams layoutParams = imagePreview.getLayoutParams();
		// Both sides take the display width so the preview is a square as wide as the screen, e.g.
		// a 1080 px wide display gives 1080 x 1080.
		layoutParams.width = display.getWidth();
		layoutParams.height = display.getWidth();
		
		final ImageLoader imageLoader = ImageLoader.getInstance();
		if (picId == null || picId.isEmpty()) {
			int resId = R.drawable.icon_header_default; // hold a doctor image as default 
			// Application type 1 keeps the doctor default; any other type switches to the patient
			// default.
			if (AppContext.getAppContext().getApplicationType() != 1) {
				resId = R.drawable.icon_header_default_patient; // hold a patient image as default 
			}
			imageLoader.displayImage("drawable://" + resId, imagePreview, AppContext.getAppContext().getDisplayImgOptions());
		} else {
			ImageLoaderUtil.getInstance().loadImage(imageLoader, picId, imagePreview);
		}

		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				performBack();
			}
		});

		Button btnChange = (Button) view.findViewById(R.id.btn_change);
		btnChange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// call album fragment
				Bundle b = new Bundle();
				b.putBoolean("isPatient", isPatient);
				// The album allows one selection, which is why the callback reads only index 0.
				b.putInt("max_allow_select_Number", 1);
				performGoAction("gotoAlbumforProfilePic", b, new ReturnResult() {
					@Override
					public void onResult(int resultCode, Bundle resultData) {
						@SuppressWarnings("unchecked")
						ArrayList<ImageItem> thisSelectedImages = (ArrayList<ImageItem>) resultData.getSerializable("Selected_Image_List");
						imageItem = thisSelectedImages.get(0);
						if (imageItem.imagePath != null && ! imageItem.imagePath.isEmpty()) {
							// StorageManager converts the stored path into the name the loader
							// expects; a null or empty path leaves the preview unchanged.
							String url = StorageManager.getInstance().getFormatFileName(imageItem.imagePath);
							ImageLoaderUtil.getInstance().loadImage(imageLoader, url, imagePreview, AppContext.getInstance().getDisplayImgOptions());
						}
					}
				});
			}
		});

		return view;
	}
}
