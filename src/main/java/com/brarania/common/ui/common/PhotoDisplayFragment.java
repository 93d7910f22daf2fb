/*
 * Full-screen photo viewer. onCreate reads the fragment arguments and fills the shared images list
 * and start index, with either the one requested path or the path of every image message in a chat
 * session. onCreateView then builds a ViewPager whose adapter makes one page per path and loads it
 * with a progress spinner. Double tap toggles between the fit-center scale and a 1.6x zoom, and a
 * single tap or a background tap calls performBack. onCreate must run before onCreateView, because
 * the adapter reads images.
 */
package com.brarania.common.ui.common;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.StorageManager;
import com.brarania.common.business.chat.ChatDAO;
import com.brarania.common.model.ChatMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class PhotoDisplayFragment extends AbsBaseFragment {

	private class ImageLoadingListener extends SimpleImageLoadingListener {
	}

	/**
	 * Pages are built fresh in instantiateItem and dropped in destroyItem, so saveState keeps
	 * nothing and restoreState ignores its input.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater	inflater;

		ImagePagerAdapter() {
			// Needs an attached activity, which is why the adapter is only created in
			// onCreateView.
			inflater = getActivity().getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Inflated without attaching, added to the container further down and returned as the
			// page key that isViewFromObject compares.
			View imageLayout = inflater.inflate(R.layout.item_photo_preview_pager, view, false);
			final AnimationImageView imageView = (AnimationImageView) imageLayout.findViewById(R.id.imgview_preview);

			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

			String imagePath = images.get(position);
			if ((imagePath != null) && !imagePath.isEmpty()) {
				imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
				ImageLoaderUtil.getInstance().loadImage(imageLoader, imagePath,
						imageView, AppContext.getAppContext().getDisplayImgOptions(),
						new ImageLoadingListener(),
						new SimpleImageLoadingProgressListener(spinner) {

							@Override
							public void onProgressUpdate(String imageUri, View view,
									int current, int total) {
								spinner.setVisibility(View.VISIBLE);
								// Turns bytes into a percentage, e.g. 512 of 2048 gives
								// round(25.0) = 25; the spinner hides once current reaches total.
								spinner.setProgress((Math.round(100.0f * current / total)));
								if (current == total) {
									spinner.setVisibility(View.INVISIBLE);
								}
							}

						});
			} else {
				// no image: show the default header for the current application type
				int resId = AppContext.getAppContext().getApplicationType() == 1 ? R.drawable.icon_header_default : R.drawable.icon_header_default_patient;
				imageLoader.displayImage("drawable://" + resId,
						imageView, AppContext.getAppContext().getDisplayImgOptions());
			}

			view.addView(imageLayout);
			imageView.setClickCallBack(new OnZoomImageClickCallBack() {

				@Override
				public void OnLongClickResponse(PointF ptTouch) {
				}

				@Override
				public void OnDoubleClickResponse(PointF ptTouch) {

					final float magfactor = 1.6f;
					float float_epsilon = 0.001f;
					
					float viewwidth = imageView.getWidth();
					float viewheight = imageView.getHeight();
					float imagewidth = imageView.getDrawable().getBounds().width();
					float imageheight = imageView.getDrawable().getBounds().height();

					Matrix smat = new Matrix();
					smat.set(imageView.getImageMatrix());

					float[] values = new float[9];
					smat.getValues(values);

					// Example: a 1080x1920 view and a 540x540 image give ratiox 2 and ratioy about
					// 3.56, so the fit scale is 2.
					float ratiox = viewwidth / imagewidth;
					float ratioy = viewheight / imageheight;

					// get initial(fitCenter scale) ratio.Decide whether the
					// image matrix equal to initial matrix.
					float scaleInit = ratiox < ratioy ? ratiox : ratioy;
					// The epsilon stops float rounding from making the fit scale look zoomed.
					// Above 2.001 the view zooms back out, otherwise it zooms in.
					if (values[Matrix.MSCALE_X] > (scaleInit + float_epsilon)) {

						float transx, transy;
						if (ratiox < ratioy) {
							transx = 0;
							// The image is centred on the axis with spare room, e.g. (1920 -
							// 2*540) / 2 = 420 pixels from the top.
							transy = (viewheight - ratiox * imageheight) / 2;
						} else {
							transx = (viewwidth - ratioy * imagewidth) / 2;
							transy = 0;
						}
						Matrix dstm = new Matrix();
						dstm.set(imageView.getImageMatrix());

						// Only the scale and translation entries are replaced, so the other
						// entries keep their values from the current matrix.
						values[Matrix.MSCALE_X] = scaleInit;
						values[Matrix.MSCALE_Y] = scaleInit;
						values[Matrix.MTRANS_X] = transx;
						values[Matrix.MTRANS_Y] = transy;
						dstm.setValues(values);
						imageView.EnableAnimation(imageView.getImageMatrix(), dstm, 200);
					} else {
						// The zoom is centred on the touch point, so a fit scale of 2 becomes 3.2.
						smat.postScale(magfactor, magfactor, ptTouch.x, ptTouch.y);
						imageView.EnableAnimation(imageView.getImageMatrix(), smat, 200);

					}

				}

				@Override
				public void OnSingleTapConfirmed(PointF ptTouch) {
					performBack();
				}

			});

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
	}

	ImageLoader					imageLoader		= ImageLoader.getInstance();

	boolean						isAttachFile	= false;
	boolean						slide			= false;

	ViewPager					pager;
	ImagePagerAdapter			pagerAdapter;
	int							currentPos		= 0;
	List<String>				images;
	String						objectId		= "";
	String						imagePath;

	AnimationImageView			imageView;

	ProgressBar					progressBar;

	View						view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// An attachFile path is normalized by StorageManager; otherwise the objectId argument is
		// used as the path itself.
		if (bundle.containsKey("attachFile")) {
			isAttachFile = true;
			imagePath = bundle.getString("attachFile");
			imagePath = StorageManager.getInstance().getFormatFileName(imagePath);
		} else {
			isAttachFile = false;
			imagePath = bundle.getString("objectId");
		}
		if (bundle.containsKey("chat_message")) {
			slide = true;
			// A chat_session argument that is missing or not numeric makes Long.parseLong throw
			// NumberFormatException.
			long sessionId = Long.parseLong(bundle.getString("chat_session"));
			List<ChatMessage> chatMessages = ChatDAO.getInstance().getChatMessages(sessionId);
			images = getImagesPath(chatMessages);
			// getImagesPath returns null for a null or empty message list. The empty list keeps
			// getCount at zero.
			if (images == null) {
				images = new ArrayList<String>();
			}
			currentPos = getCurrentPos(images);
		} else {
			images = new ArrayList<String>();
			// The list holds one entry even when imagePath is null, and the adapter then shows the
			// default header.
			images.add(imagePath);
			// getCurrentPos calls equals on each entry, so a null entry would throw; the guard
			// skips it and the start index stays 0.
			if (imagePath != null) {
				currentPos = getCurrentPos(images);
			}

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_single_photo, container, false);
		RelativeLayout layoutBackground = (RelativeLayout) view.findViewById(R.id.layout_bg);

		layoutBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performBack();
			}
		});

		pager = (ViewPager) view.findViewById(R.id.viewpager_photo);
		pagerAdapter = new ImagePagerAdapter();
		pager.setAdapter(pagerAdapter);
		// Set after the adapter so the pager has pages to pick from. An index of -1 from
		// getCurrentPos is passed on unchanged.
		pager.setCurrentItem(currentPos);
		pager.setEnabled(true);
		return view;
	}

	/**
	 * Returns null when there are no messages, and an empty list when there are messages but none
	 * of type 2.
	 */
	public List<String> getImagesPath(List<ChatMessage> messages) {
		List<String> list = null;
		ArrayList<String> temp = new ArrayList<String>();
		if ((messages != null) && (messages.size() > 0)) {
			for (int i = 0; i < messages.size(); i++) {
				// message type 2 is an image message
				if (messages.get(i).getMessageType() == 2) {
					// Direction 2 gives the large image id, matching an objectId argument. Other
					// directions give the formatted local file name, matching the formatting
					// applied to attachFile, so getCurrentPos can find the opened image.
					if (messages.get(i).getDirection() == 2) {
						String objectId = messages.get(i).getMedia().getLargeImageId();
						temp.add(objectId);
					} else {
						String filePath = StorageManager.getInstance().getFormatFileName((messages.get(i).getMedia().getFullName()));
						temp.add(filePath);

					}
				}
			}
			list = temp;
		}
		return list;

	}

	/**
	 * Returns the first index equal to imagePath, or -1 if none matches. For example, ["a", "b",
	 * "a"] with imagePath "a" gives 0.
	 */
	private int getCurrentPos(List<String> list) {
		int currentPos = -1;
		if ((list != null) && (list.size() > 0)) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).equals(imagePath)) {
					currentPos = i;
					break;
				}
			}
		}
		return currentPos;
	}

}
