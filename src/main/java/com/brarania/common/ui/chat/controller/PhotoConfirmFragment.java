/*
 * Shows a photo for confirmation after a picture is taken in chat, and sends a resized copy back
 * to the previous screen. When the view is created, init reads the photo path from the "body"
 * argument, maps it through StorageManager's file-name formatting, and loads it into the image
 * view. The "use photo" button then resizes that path, saves the bitmap and returns the saved path
 * under "body" through performBack.
 */
package com.brarania.common.ui.chat.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.StorageManager;
import com.brarania.common.ui.common.ImageLoaderUtil;
import com.brarania.common.util.BimpUtils;
import com.brarania.common.util.FileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 处理聊天界面拍照后的跳转
 */
public class PhotoConfirmFragment extends AbsBaseFragment {
	
	/**
	 * The shared image loader is taken from the application context when the fragment object is
	 * created.
	 */
	ImageLoader imageLoader = AppContext.getAppContext().getImageLoader();
	
	ImageView photoImg;
	View view;
	
	TextView usePhoto;   
	
	String url;	

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_photo_confirm,container,false);	
		init();	

		return view;
	}
	
	
	/**
	 * Must run after the layout is inflated, because it looks up its views in the view field.
	 */
	void init() {
		
	  usePhoto = (TextView)view.findViewById(R.id.imgView_use_photo);
	  photoImg =(ImageView)view.findViewById(R.id.imgView_confirm_photo);

	  Bundle bundle =this.getArguments();	
	  // Without a "body" argument no photo is loaded, yet the button below is still wired and uses
	  // a null url.
	  if (bundle.containsKey("body")){			
		url= bundle.getString("body");		
		// A null or empty path returns here, before the click listener is set, so the "use photo"
		// button then does nothing.
		if(url==null||url.isEmpty())
		{
			return;
		}
		// The formatted path replaces the raw one, so both the preview and the later resize read
		// this same file.
		url=StorageManager.getInstance().getFormatFileName(url);			
		ImageLoaderUtil.getInstance().loadImage(imageLoader, url, photoImg, AppContext.getAppContext().getDisplayImgOptions());	
		}		
	
		usePhoto.setOnClickListener(new View.OnClickListener() {		
			
			@Override
			public void onClick(View v) {				
				// Resizes with 200 by 200, saves under the name "chatPhoto", then goes back with its path ("body").
				Bundle result = new Bundle();
				result.putString("body", FileUtils.saveBitmap(BimpUtils.resizeImage(url, 200, 200),"chatPhoto"));
				performBack(result);
			}
		});
		
	  
	}

	
}
