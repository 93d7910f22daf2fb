package com.brarania.common.ui.common;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brarania.common.AppContext;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * ClassName: ImageLoaderUtil <br>
 * Function: 通过UIL显示图片，对象id转为下载地址. <br>
 */
public class ImageLoaderUtil {

	private static final ImageLoaderUtil instance = new ImageLoaderUtil();

	public static ImageLoaderUtil getInstance() {
		return instance;
	}

	/**
	 * A value without a scheme is an object id from the server and becomes its download URL, e.g.
	 * "42" gives {object_download}/objects/download?object_id=42. URIs ("http://", "file://",
	 * "drawable://") and null or empty values pass unchanged.
	 */
	private String toUri(String url) {
		if (url != null && !url.isEmpty() && !url.contains("://")) {
			return AppContext.getAppContext().getDownloadUrl(url);
		}
		return url;
	}

	public void loadImage(ImageLoader imageLoader, String url, ImageView imageView) {
		imageLoader.displayImage(toUri(url), imageView);
	}

	public void loadImage(ImageLoader imageLoader, String url, ImageView imageView,
			DisplayImageOptions options) {
		imageLoader.displayImage(toUri(url), imageView, options);
	}

	/**
	 * Loads with the application's display options and shows the download on spinner, which is
	 * hidden once the load ends, whatever the outcome.
	 */
	public void loadImage(ImageLoader imageLoader, String url, ImageView imageView,
			final ProgressBar spinner) {
		imageLoader.displayImage(toUri(url), imageView, AppContext.getAppContext()
				.getDisplayImgOptions(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				spinner.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				spinner.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				spinner.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				spinner.setVisibility(View.GONE);
			}
		}, new SimpleImageLoadingProgressListener(spinner));
	}

	public void loadImage(ImageLoader imageLoader, String url, ImageView imageView,
			DisplayImageOptions options, ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		imageLoader.displayImage(toUri(url), imageView, options, listener, progressListener);
	}
}
