/*
 * Shows a swipeable full-screen preview of every MediaStore image whose path lies under one bucket
 * folder, lets the user toggle images into a selection capped by a maximum count, and hands the
 * selection back when the user finishes or goes back. onCreate reads the arguments, indexes the
 * incoming selection by image id and opens one cursor over the matching images. The pager adapter,
 * the page-change listener and the select button all read rows through getItemFromCursor, which
 * moves that shared cursor, so currentPosition is what ties the visible page to the select button.
 * The selection list and id map are changed together on every toggle.
 */
package com.brarania.common.ui.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.StorageManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoPreviewFragment extends AbsBaseFragment {

	/**
	 * Key under which the visible page index is saved, read back in onCreateView to override the
	 * position from the arguments.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	private DisplayImageOptions options;
	private ViewPager pager;
	private View photoview;
	/**
	 * Keeps selection order and is the list returned to the caller; selectedImageMap indexes the
	 * same selection by imageId for quick membership tests.
	 */
	private List<ImageItem> selectedImageList;
	private Map<String, ImageItem> selectedImageMap;
	/**
	 * Read with getInt's default of 0 when the argument is absent, in which case every attempt to
	 * select is refused.
	 */
	private int maxAlowSelectedNumber;
	private ImagePagerAdapter pagerAdapter;
	ImageLoader imageLoader;
	/**
	 * One cursor shared by the adapter and getItemFromCursor; its position moves on every read, so
	 * rows are only read after repositioning.
	 */
	Cursor cursor;
	ImageBucket imageBucket;
	ContentResolver contentResolver;
	private TextView tv_size;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		imageBucket = (ImageBucket) bundle.getSerializable("all_images");
		selectedImageList = (ArrayList<ImageItem>) bundle
				.getSerializable("Selected_Image_List");
		currentPosition = bundle.getInt("currentPosition", 0);
		maxAlowSelectedNumber = bundle.getInt("max_allow_select_Number");

		selectedImageMap = new HashMap<String, ImageItem>();
		// Seeds the map from the incoming list so rows built later are flagged as selected; with
		// duplicate ids the later item wins in the map.
		for (ImageItem item : selectedImageList) {
			selectedImageMap.put(item.imageId, item);
		}

		imageLoader = ImageLoader.getInstance();
		contentResolver = getActivity().getContentResolver();
		String colums[] = new String[] { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.PICASA_ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.TITLE, MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT };
		// all images whose path lies under the bucket folder
		String selection = MediaStore.Images.Media.DATA + " LIKE ?";
		// The trailing % makes LIKE match any path that starts with the folder, so a folder of
		// /sdcard/DCIM/ matches both /sdcard/DCIM/a.jpg and /sdcard/DCIM/x/b.jpg. With no sort
		// order the row order is the provider's, and currentPosition is an index into exactly that
		// order.
		String[] selectionArgs = new String[] { imageBucket.bucketFolder + "%" };
		cursor = contentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, colums,
				selection, selectionArgs, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The query can yield null, so the close is guarded.
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		photoview = inflater.inflate(R.layout.fragment_photo_preview, null);
		if (savedInstanceState != null) {
			currentPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		// Falls back to the app icon for empty or failed loads, caches on disk, decodes as RGB_565
		// (2 bytes per pixel instead of 4) and fades each image in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_app_doctor)
				.showImageOnFail(R.drawable.icon_app_doctor)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		logger.debug("[cursor] onCreateView cursor.position="+cursor.getPosition()+" move to position="+currentPosition);
		cursor.moveToPosition(currentPosition);
		pager = (ViewPager) photoview.findViewById(R.id.viewpager_photo);
		pager.setPageMargin(20);
		pagerAdapter = new ImagePagerAdapter(cursor);
		pager.setAdapter(pagerAdapter);
		// Must follow setAdapter, otherwise there are no pages to move to.
		pager.setCurrentItem(currentPosition);
		pager.setOnPageChangeListener(new OnPageChangeListenerImpl());
		ImageButton item_iv_ok = (ImageButton) photoview
				.findViewById(R.id.item_iv_ok);
		// Only switches to the selected icon; an unselected start page keeps the layout's default
		// image. Application type 1 uses one drawable set, any other value the patient set.
		ImageItem imgItem = getItemFromCursor(currentPosition);
		if (imgItem != null && imgItem.isSelected) {
			if (AppContext.getAppContext().getApplicationType() == 1)
				item_iv_ok.setImageResource(R.drawable.icon_data_select);
			else
				item_iv_ok
						.setImageResource(R.drawable.poll_photo_selected_patient);
		}
		ImageButton item_iv_back = (ImageButton) photoview
				.findViewById(R.id.item_iv_back);
		item_iv_back.setOnClickListener(new BackButtonClickListener());
		return photoview;
	}

	/**
	 * Ignores both parameters and reads the list size itself: 0 hides the badge, 3 shows "3".
	 * tv_size is only assigned in instantiateItem, so at least one page must have been built
	 * before this runs.
	 */
	void updateSelectedNumber(TextView item_bottom, int number) {
		if (selectedImageList.size() == 0) {
			tv_size.setVisibility(View.GONE);
		} else {
			tv_size.setVisibility(View.VISIBLE);
			tv_size.setText(String.valueOf(selectedImageList.size()));
			if (AppContext.getAppContext().getApplicationType() == 1) {
				tv_size.setBackgroundResource(R.drawable.size_bg);
			} else {
				tv_size.setBackgroundResource(R.drawable.poll_patient_selectt);
			}
		}
	}

	/**
	 * Builds one page per cursor row and remembers the image view of each live page by position,
	 * so the page-change listener can reset the zoom of the page just left.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		private Map<Integer, AnimationImageView> imageViewMap = new HashMap<Integer, AnimationImageView>();
		private LayoutInflater inflater;
		private Cursor cursor;

		ImagePagerAdapter(Cursor cursor) {
			this.cursor = cursor;
			inflater = getActivity().getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			// Dropping the entry keeps the map limited to pages still attached to the pager.
			this.imageViewMap.remove(position);
		}

		@Override
		public int getCount() {
			return cursor.getCount();
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			View imageLayout = inflater.inflate(
					R.layout.item_photo_preview_pager, view, false);
			final AnimationImageView imageView = (AnimationImageView) imageLayout
					.findViewById(R.id.imgview_preview);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);
			final Button item_bottom = (Button) photoview
					.findViewById(R.id.item_bottom);
			tv_size=(TextView)photoview.findViewById(R.id.tv_size);
			final ImageButton item_iv_ok = (ImageButton) photoview
					.findViewById(R.id.item_iv_ok);
			updateSelectedNumber(item_bottom, selectedImageList.size());
			item_bottom
					.setOnClickListener(new FinishSelectButtonClickListner());
			logger.debug("[cursor] instantiateItem position="+position+" currentPosition="+currentPosition);
			ImageItem item = getItemFromCursor(position);
			// The stored item is superseded in onClick, which re-reads the row at currentPosition;
			// this matters because the pager also builds neighbouring pages, whose listener would
			// otherwise act on the wrong image.
			item_iv_ok.setOnClickListener(new SelectedImageClickListener(item,
					item_bottom));
			// Rows with no path get no load, leaving the page's image view empty.
			if (item.imagePath != null && !item.imagePath.isEmpty()) {
				String url = StorageManager.getInstance().getFormatFileName(
						item.imagePath);
				// The loader is initialised with a default configuration here, before each load.
				imageLoader.init(ImageLoaderConfiguration
						.createDefault(getActivity()));
				ImageLoaderUtil imageLoaderUtil = ImageLoaderUtil.getInstance();
				imageLoaderUtil.loadImage(imageLoader, url, imageView, options,
						new ImageLoadingListener(spinner, imageView, position),
						new SimpleImageLoadingProgressListener(spinner) {

							@Override
							public void onProgressUpdate(String imageUri,
									View view, int current, int total) {
								spinner.setVisibility(View.VISIBLE);
								// Converts bytes to a percentage, e.g. 512 of 2048 rounds to 25;
								// the spinner hides again once current reaches total.
								spinner.setProgress(Math.round(100.0f * current
										/ total));
								if (current == total) {
									spinner.setVisibility(View.INVISIBLE);
								}

							}
						});
			}

			this.imageViewMap.put(position, imageView);
			// The page object handed back is the inflated layout itself, which is what
			// isViewFromObject compares against.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		public ImageView getImageView(int position) {
			return this.imageViewMap.get(position);
		}
	}

	/**
	 * Returns the selection as RESULT_OK and closes the host activity; the cast holds because the
	 * list came out of the arguments as an ArrayList and is only added to or removed from.
	 */
	class FinishSelectButtonClickListner implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Bundle retParam = new Bundle();
			retParam.putSerializable("Selected_Image_List",
					(ArrayList<ImageItem>) selectedImageList);
			Intent intent = new Intent();
			intent.putExtras(retParam);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}
	
    /**
     * Goes back through performBack with the same selection bundle instead of finishing the
     * activity with a result.
     */
    class BackButtonClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			System.out.println("-----点击了--------");
			Bundle retParam = new Bundle();
			retParam.putSerializable("Selected_Image_List", (ArrayList<ImageItem>) selectedImageList);
			performBack(retParam);
		}
	}

	/**
	 * Toggles the visible image in or out of the selection and refreshes the count badge.
	 */
	class SelectedImageClickListener implements View.OnClickListener {

		private ImageItem item;
		private TextView item_bottom;

		SelectedImageClickListener(ImageItem item, TextView item_bottom) {
			this.item = item;
			this.item_bottom = item_bottom;
		}

		@Override
		public void onClick(View v) {
			ImageView item_iv_ok = (ImageView) v;
			item = getItemFromCursor(currentPosition);
			// Membership is decided by the id map, not by the item's own flag, because the item
			// here is freshly built from the cursor.
			if (selectedImageMap.containsKey(item.imageId)) {
				logger.debug("[cursor] onClick UNSELECT itemId="+item.imageId+".isSelected="+item.isSelected+" position="+currentPosition);
				item.isSelected = false;
				item_iv_ok.setImageResource(R.drawable.icon_data_unselect);
				// Removal matches by id since the list holds a different instance; breaking
				// straight after remove stops the for-each loop before it can throw
				// ConcurrentModificationException.
				for (ImageItem _item : selectedImageList) {
					if (item.imageId.equals(_item.imageId)) {
						selectedImageList.remove(_item);
						break;
					}
				}
				selectedImageMap.remove(item.imageId);
			} else {
				// With a maximum of 9 and 9 already chosen, only the toast appears and nothing is
				// changed.
				if (selectedImageList.size() >= maxAlowSelectedNumber) {
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.max_select_image_tip),
							Toast.LENGTH_SHORT).show();
					return;
				}
				item.isSelected = true;
				logger.debug("[cursor] onClick SELECT itemId="+item.imageId+".isSelected="+item.isSelected+" position="+currentPosition);
				if (AppContext.getAppContext().getApplicationType() == 1)
					item_iv_ok.setImageResource(R.drawable.icon_data_select);
				else
					item_iv_ok
							.setImageResource(R.drawable.poll_photo_selected_patient);
				selectedImageList.add(item);
				selectedImageMap.put(item.imageId, item);
			}
			logger.debug("[cursor] updateSelectedNumber selectedImageList.size="+selectedImageList.size()+" selectedImageMap.size="+selectedImageMap.size());
			updateSelectedNumber(item_bottom, selectedImageList.size());
		}
	}

	/**
	 * Drives the page spinner and, once the bitmap is shown, installs the tap and double-tap
	 * handlers for that page.
	 */
	private class ImageLoadingListener extends SimpleImageLoadingListener {
		private ProgressBar spinner;
		private AnimationImageView imageView;
		private int position;

		ImageLoadingListener(ProgressBar spinner, ImageView imageview,
				int position) {
			this.spinner = spinner;
			this.imageView = (AnimationImageView) imageview;
			this.position = position;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			spinner.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			spinner.setVisibility(View.GONE);

			// Installed only on a successful load, so a page whose image failed gets no handlers
			// from here.
			imageView.setClickCallBack(new OnZoomImageClickCallBack() {
				@Override
				public void OnSingleTapConfirmed(PointF point) {
					// A single tap closes the activity without setting any result here.
					getActivity().finish();
				}

				@Override
				public void OnDoubleClickResponse(PointF point) {

					// Double tap toggles between fit-to-view and a 1.6x zoom. For a 1080x1920 view
					// and a 2000x1000 image, ratiox is 0.54 and ratioy is 1.92, so minratio is
					// 0.54. If the current scale exceeds 0.541 the image is returned to 0.54 with
					// transy (1920 - 540) / 2 = 690, centring it vertically; otherwise it zooms
					// around the tap point. The epsilon keeps float rounding from treating a
					// fitted image as zoomed.
					final float magfactor = (float) 1.6;
					final float float_epsilon = (float) 0.001;
					float viewwidth = imageView.getWidth();
					float viewheight = imageView.getHeight();
					float imagewidth = imageView.getDrawable().getBounds()
							.width();
					float imageheight = imageView.getDrawable().getBounds()
							.height();
					Matrix matrix = new Matrix();
					matrix.set(imageView.getImageMatrix());
					float[] values = new float[9];
					matrix.getValues(values);
					float ratiox = viewwidth / imagewidth;
					float ratioy = viewheight / imageheight;
					float minratio;
					if (ratiox < ratioy) {
						minratio = ratiox;
					} else {
						minratio = ratioy;
					}

					// zoomed in: fit back into the view, otherwise zoom in around the tap
					if (values[0] > (minratio + float_epsilon)) {
						float transx;
						float transy;
						if (ratiox < ratioy) {
							transx = 0;
							transy = (viewheight - ratiox * imageheight) / 2;
						} else {
							transx = (viewwidth - ratioy * imagewidth) / 2;
							transy = 0;
						}
						values[Matrix.MSCALE_X] = minratio;
						values[Matrix.MSCALE_Y] = minratio;
						values[Matrix.MTRANS_X] = transx;
						values[Matrix.MTRANS_Y] = transy;
						// Only scale and translation are overwritten; the other matrix entries are
						// kept from the current matrix.
						matrix.setValues(values);
						// Animates from the current matrix to the target over 200 ms.
						imageView.EnableAnimation(imageView.getImageMatrix(),
								matrix, 200);
					} else {
						matrix.postScale(magfactor, magfactor, point.x, point.y);
						imageView.EnableAnimation(imageView.getImageMatrix(),
								matrix, 200);
					}
				}

				@Override
				public void OnLongClickResponse(PointF point) {
				}
			});

		}
	}

	/**
	 * currentPosition is the visible page, read by the select button; previousPagerPosition is the
	 * page whose zoom gets reset; pagerStateChanged marks that a page change still awaits that
	 * reset.
	 */
	private int currentPosition = 0;
	private int previousPagerPosition = 0;
	private boolean pagerStateChanged = false;

	protected class OnPageChangeListenerImpl implements ViewPager.OnPageChangeListener {

		public OnPageChangeListenerImpl() {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			logger.debug("[cursor] onPageScrolled position="+position);
		}

		@Override
		public void onPageSelected(int position) {
			try {
				// Positions are already within the row count, so the modulo leaves them unchanged
				// (5 % 12 is 5); with zero rows it throws ArithmeticException, which the catch
				// below logs.
				int newPosition = position % cursor.getCount();
				currentPosition = newPosition;
				pagerStateChanged = true;
				ImageItem imgItem = getItemFromCursor(currentPosition);
				ImageButton item_iv_ok = (ImageButton) photoview
						.findViewById(R.id.item_iv_ok);
				// The one select button serves every page, so its icon is set in both branches on
				// each page change.
				if (imgItem.isSelected) {
					logger.debug("[cursor] onPageSelected itemId="+imgItem.imageId+" isSelect=TRUE position="+currentPosition);
					if (AppContext.getAppContext().getApplicationType() == 1)
						item_iv_ok.setImageResource(R.drawable.icon_data_select);
					else
						item_iv_ok
								.setImageResource(R.drawable.poll_photo_selected_patient);
				} else {
					logger.debug("[cursor] onPageSelected itemId="+imgItem.imageId+" position="+currentPosition);
					item_iv_ok.setImageResource(R.drawable.icon_data_unselect);
				}
			} catch (Exception e) {
				logger.error(e.toString(), e);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				if (pagerStateChanged) {
					// Resets only if that page is still held in the adapter's map; if it has been
					// destroyed the flag stays set for the next idle state.
					AnimationImageView preImageView = (AnimationImageView) pagerAdapter
							.getImageView(previousPagerPosition);
					if (preImageView != null) {
						Matrix matrix = new Matrix();
						matrix.set(preImageView.getImageMatrix());
						float[] values = new float[9];
						matrix.getValues(values);
						float viewwidth = preImageView.getWidth();
						float viewheight = preImageView.getHeight();
						float imagewidth = preImageView.getDrawable()
								.getBounds().width();
						float imageheight = preImageView.getDrawable()
								.getBounds().height();
						float ratiox = viewwidth / imagewidth;
						float ratioy = viewheight / imageheight;
						float minratio;
						if (ratiox < ratioy) {
							minratio = ratiox;
						} else {
							minratio = ratioy;
						}

						float transx;
						float transy;
						if (ratiox < ratioy) {
							transx = 0;
							transy = (viewheight - ratiox * imageheight) / 2;
						} else {
							transx = (viewwidth - ratioy * imagewidth) / 2;
							transy = 0;
						}
						values[Matrix.MSCALE_X] = minratio;
						values[Matrix.MSCALE_Y] = minratio;
						values[Matrix.MTRANS_X] = transx;
						values[Matrix.MTRANS_Y] = transy;
						matrix.setValues(values);
						// Applied directly without animation because this page is no longer on
						// screen.
						preImageView.setImageMatrix(matrix);
						pagerStateChanged = false;
					}
				}
				break;
			case ViewPager.SCROLL_STATE_SETTLING: {
				// Records currentPosition as it stands when settling starts, which the idle branch
				// then treats as the page to reset.
				previousPagerPosition = currentPosition;
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Same percentage and hide-at-completion logic as the anonymous override given to each load.
	 */
	private class SimpleImageLoadingProgressListener implements ImageLoadingProgressListener {

		private boolean firstDo = true;
		private ProgressBar spinner;


		SimpleImageLoadingProgressListener(ProgressBar spinner) {
			this.spinner = spinner;
		}

		@Override
		public void onProgressUpdate(String imageUri, View view, int current, int total) {
			spinner.setVisibility(View.VISIBLE);
			spinner.setProgress(Math.round(100.0f * current / total));
			if (current == total) {
				spinner.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Builds an ImageItem from the row at position, reading id, path, width and height as strings
	 * and flagging it selected when its id is in the map. Any exception, such as a position past
	 * the last row making getString fail, is logged and yields null.
	 */
	protected ImageItem getItemFromCursor(int position) {
		ImageItem item = null;
		try {
			logger.debug("[cursor] getItemFromCursor cursor.position="+cursor.getPosition()+" position="+position);
			// Skips the move when the cursor already sits on the row, as after the initial
			// positioning in onCreateView.
			if (position != cursor.getPosition()) {
				cursor.moveToPosition(position);
			}
			int photoIDIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			int photoPathIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			int photoWidthIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
			int photoHeightIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);

			String id = cursor.getString(photoIDIndex);
			String path = cursor.getString(photoPathIndex);
			String width = cursor.getString(photoWidthIndex);
			String height = cursor.getString(photoHeightIndex);
			item = new ImageItem();
			item.imageId = id;
			item.imagePath = path;
			item.width = width;
			item.height = height;
			if (selectedImageMap.containsKey(id)) {
				item.isSelected = true;
				logger.debug("[cursor] getItemFromCursor get ImageItemId="+item.imageId+" isSelected = TRUE at position="+position);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
			item = null;
		}
		return item;
	}

}
