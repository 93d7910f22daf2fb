package com.brarania.common.ui.common;

import android.view.View;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

/**
 * ClassName: SimpleImageLoadingProgressListener <br>
 * Function: 图片下载进度显示在ProgressBar上. <br>
 */
public class SimpleImageLoadingProgressListener implements ImageLoadingProgressListener {

	private ProgressBar spinner;

	public SimpleImageLoadingProgressListener(ProgressBar spinner) {
		this.spinner = spinner;
	}

	/**
	 * Shows the percentage loaded, e.g. 512 of 2048 bytes gives 25, and hides the bar once the
	 * whole image has arrived.
	 */
	@Override
	public void onProgressUpdate(String imageUri, View view, int current, int total) {
		spinner.setVisibility(View.VISIBLE);
		spinner.setProgress(Math.round(100.0f * current / total));
		if (current == total) {
			spinner.setVisibility(View.INVISIBLE);
		}
	}
}
