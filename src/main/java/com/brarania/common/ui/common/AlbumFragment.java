/*
 * Shows the images of one media folder in a grid and lets the user pick up to a limit, returning
 * the picks to the calling activity. onCreate reads the folder and limit from the arguments and
 * starts a MediaStore loader whose cursor feeds ImageGridCursorAdapter. Each grid cell builds a
 * fresh ImageItem from its cursor row, and the shared selectedImageList is matched by imageId, not
 * by object identity. The album list and the preview screens are reached through performGoAction,
 * and their callbacks swap in a new folder or a new selection list before the grid is refreshed.
 */
package com.brarania.common.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.ReturnResult;
import com.brarania.common.business.StorageManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AlbumFragment extends AbsBaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	protected GridView gridView;
	/**
	 * Created in onCreate before any view exists, so its cursor stays null until onLoadFinished
	 * swaps one in.
	 */
	protected ImageGridCursorAdapter mAdapter;
	protected ImageBucket imageBucket;
	protected int maxAllowSelectNumber;
	/**
	 * Holds the chosen images in tap order; the preview callback replaces the whole list, so other
	 * code must not keep a reference to an old instance.
	 */
	protected ArrayList<ImageItem> selectedImageList = new ArrayList<ImageItem>();

	 protected TextView tv_size;
	protected TextView tv_otherPics;
	protected static final int ALBUM_LOADER = 0;
	/**
	 * Projection shared by the loader and bindView; every column bindView reads with
	 * getColumnIndexOrThrow must be listed here.
	 */
	static final String[] columns = { MediaStore.Images.Media._ID,
			MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.PICASA_ID,
			MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
			MediaStore.Images.Media.TITLE, MediaStore.Images.Media.SIZE,
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// With no folder passed in, the grid falls back to the DCIM folder on external storage.
		imageBucket = (ImageBucket) args.getSerializable("imageBucket");
		if (imageBucket == null) {
			imageBucket = new ImageBucket();
			imageBucket.bucketName = "DCIM";
			imageBucket.bucketFolder = Environment.getExternalStorageDirectory()
					+ "/DCIM";
		}
		// Bundle.getInt yields 0 when the key is absent, and with a limit of 0 every selection tap
		// only shows the limit toast.
		maxAllowSelectNumber = args.getInt("max_allow_select_Number");
		logger.debug("AlbumFragment===========================maxAllowSelectNumber="
				+ maxAllowSelectNumber + " imageBucket" + imageBucket);
		mAdapter = createAdapter();
		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(ALBUM_LOADER, null, this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View albumview = inflater.inflate(R.layout.fragment_album, null);
		RelativeLayout layoutTitle = (RelativeLayout) albumview.findViewById(R.id.layout_title);
		if(AppContext.getAppContext().getApplicationType() == 2){
			layoutTitle.setBackgroundColor(getResources().getColor(R.color.bg_title_patient));
		}
		tv_size = (TextView) albumview.findViewById(R.id.tv_size);
		updatetxtSize();
		Button btnFinish = (Button) albumview.findViewById(R.id.btn_finish);
		Button bt_view = (Button) albumview.findViewById(R.id.bt_view);
		tv_otherPics = (TextView) albumview.findViewById(R.id.tv_otherPics);
		if(AppContext.getAppContext().getApplicationType() == 1){
			bt_view.setTextColor(this.getResources().getColor(R.color.txt_doctor));
			btnFinish.setTextColor(this.getResources().getColor(R.color.txt_doctor));
		}else{
			bt_view.setTextColor(getResources().getColor(R.color.patient_update_bg));
			btnFinish.setTextColor(getResources().getColor(R.color.patient_update_bg));
		}
		gridView = (GridView) albumview.findViewById(R.id.gridview_photo);
		// A transparent selector removes the grid's press highlight, leaving the flag icon as the
		// only selection cue.
		gridView.setSelector(new ColorDrawable(0));
		gridView.setAdapter(mAdapter);
		mAdapter.notifyDataSetInvalidated();

		tv_otherPics.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoAlbumList();
			}
		});
		
		ImageView cancel = (ImageView) albumview.findViewById(R.id.imgView_title_back);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Backing out clears the selected flags and finishes without setting a result.
				for(ImageItem imageItem : selectedImageList){
					imageItem.isSelected = false;
				}
				getActivity().finish();
			}
		});

		btnFinish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				finishPhotoSelect();
			}
		});
		bt_view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoPreviewPhoto(imageBucket, selectedImageList, 0, null);
			}
		});
		logger.debug("AlbumFragment==============================onCreateView "
				+ imageBucket);

		return albumview;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	protected ImageGridCursorAdapter createAdapter() {
		// The 9 here is stored only in the adapter's own field; onItemClick enforces the
		// fragment's maxAllowSelectNumber instead.
		return new ImageGridCursorAdapter(getActivity(),
				R.layout.item_photo_grid, null, 9, false, 1);
	}

	private void finishPhotoSelect() {
		Bundle retParam = new Bundle();
		// The result uses the same "Selected_Image_List" key that the preview screen receives and
		// returns.
		retParam.putSerializable("Selected_Image_List", selectedImageList);
		Intent intent = new Intent();
		intent.putExtras(retParam);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	protected void gotoAlbumList() {
		// The album list returns its choice under "imageBucket"; the loader is restarted only when
		// the folder differs, so that onCreateLoader builds a new LIKE prefix from it.
		performGoAction("gotoAlbumList", null, new ReturnResult() {
			@Override
			public void onResult(int resultCode, Bundle resultData) {
				ImageBucket tempImageBucket = (ImageBucket) resultData
						.getSerializable("imageBucket");
				if (!tempImageBucket.bucketFolder
						.equals(imageBucket.bucketFolder)) {
					imageBucket = tempImageBucket;
					mAdapter.notifyDataSetInvalidated();
					getLoaderManager().restartLoader(ALBUM_LOADER, null,
							AlbumFragment.this);
				} else {
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Opens the preview over the whole folder starting at position, and on return adopts the
	 * preview's selection list as the new selection.
	 */
	private void gotoPreviewPhoto(ImageBucket imgBucket,List selectImgs, int position,final ImageItem imgItem) {
		Bundle param = new Bundle();
		param.putSerializable("all_images", imgBucket);
		param.putSerializable("Selected_Image_List", (ArrayList) selectImgs);
		param.putInt("currentPosition", position);
		param.putInt("max_allow_select_Number", maxAllowSelectNumber);
		if(imgItem!= null )
			param.putBoolean("SELECT", imgItem.isSelected);
		performGoAction("gotoPhotoPreview", param, new ReturnResult() {
			@Override
			public void onResult(int status, Bundle resultData) {
				ArrayList<ImageItem> _selectedImages = (ArrayList<ImageItem>) resultData
						.getSerializable("Selected_Image_List");
				updateSelectedImages(_selectedImages);
				System.out.println(" refresh the imgViewSelectedFlag images");
			}
		});
	}

	private void gotoPreviewPhoto(final String filePath, final ImageItem imgItem) {
		Bundle bundle = new Bundle();
		if(imgItem!= null )
			bundle.putBoolean("SELECT", imgItem.isSelected);
		bundle.putString("attachFile", filePath);
		// the profile-picture grid (usage type 2) opens the crop-and-upload screen, not the viewer
		performGoAction("gotoPhotoDisplayForProfilePic", bundle);
	}

	/**
	 * The grid redraw rematches each cell against the new list by imageId, and the badge shows its
	 * new size.
	 */
	private void updateSelectedImages(ArrayList<ImageItem> newImages){
		selectedImageList = newImages;
		mAdapter.notifyDataSetChanged();
		updatetxtSize();
	}
	
	/**
	 * Toggles one cell. When selecting with the limit already reached (for example 9 of 9), the
	 * method shows a toast and returns before changing the item, the icon or the list.
	 */
	private void onItemClick(ImageItem imgItem,Holder holder) {
		if (imgItem.isSelected) {
			imgItem.isSelected = false;
			holder.imgViewSelectedFlag.setImageResource(R.drawable.icon_data_unselect);
			removeById(imgItem.imageId);
		} else if (!imgItem.isSelected) {
			if (selectedImageList.size() >= maxAllowSelectNumber) {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.max_select_image_tip),
						Toast.LENGTH_SHORT).show();
				return;
			}
			imgItem.isSelected = true;
			if(AppContext.getAppContext().getApplicationType()==1)
				holder.imgViewSelectedFlag.setImageResource(R.drawable.icon_data_select);
			else
				holder.imgViewSelectedFlag.setImageResource(R.drawable.poll_photo_selected_patient);
			addById(imgItem.imageId, imgItem );
		}
		updatetxtSize();
	}
	/**
	 * The badge is hidden when nothing is selected and otherwise shows the count, for example "3".
	 */
	private void updatetxtSize() {
		if(AppContext.getAppContext().getApplicationType() == 1)
		{
			tv_size.setBackgroundResource(R.drawable.size_bg);
		}else{
			tv_size.setBackgroundResource(R.drawable.poll_patient_selectt);
		}
		if (selectedImageList.size() > 0) {
			tv_size.setVisibility(View.VISIBLE);
			tv_size.setText(selectedImageList.size() + "");
		} else
			tv_size.setVisibility(View.GONE);
	}

	/**
	 * Matches by imageId because bindView makes a new ImageItem on every bind, so the instance
	 * stored in the list is rarely the one the cell holds.
	 */
	private void removeById(String imageId) {
		ImageItem temp = null;
		for (ImageItem item : selectedImageList) {
			if (item.imageId.equals(imageId)) {
				temp = item;
			}
		}
		if (temp != null) {
			selectedImageList.remove(temp);
		}
	}

	/**
	 * The id check keeps one entry per image even if the same photo is toggled from two bindings.
	 */
	private void addById(String imageId, ImageItem holderItem) {
		ImageItem temp = null;
		for (ImageItem item : selectedImageList) {
			if (item.imageId.equals(imageId)) {
				temp = item;
			}
		}
		if (temp == null) {
			selectedImageList.add(holderItem);
		}
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A prefix match on the file path, so "/sdcard/DCIM%" also takes images in subfolders such
		// as "/sdcard/DCIM/Camera".
		String selection = MediaStore.Images.Media.DATA + " LIKE ?";
		String[] selectionArgs = { imageBucket.bucketFolder + "%" };
		return new CursorLoader(getActivity(),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
				selection, selectionArgs, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor hands back the old cursor without closing it; the loader manages the cursors
		// it delivers.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// changeCursor(null) empties the grid and closes the previous cursor.
		mAdapter.changeCursor(null);
	}
	
	/**
	 * Built anew on every bind and attached as the view's tag.
	 */
	static class Holder {
		private ImageView imgView;
		private ImageButton imgViewSelectedFlag;
		private TextView text;
	}
	
	/**
	 * Binds each cursor row to a cell, showing the thumbnail and selected flag and wiring the tap
	 * handlers for the given usage type.
	 */
	protected class ImageGridCursorAdapter extends ResourceCursorAdapter {
		private int maxAllowSelectNumber;
		private int useageType; // 1: photos can be selected, 2: view only

		public ImageGridCursorAdapter(Context context, int layout, Cursor c,
				int maxAllowSelectNumber, boolean autoRequery, int _useageType) {
			super(context, layout, c, autoRequery);
			this.maxAllowSelectNumber = maxAllowSelectNumber;
			this.useageType = _useageType;
			// This branch only runs when the list already holds items; it marks them selected and
			// shows the count badge.
			if(selectedImageList.size()!=0){
				for(ImageItem imageItem : selectedImageList){
					imageItem.isSelected = true;
				}
				tv_size.setVisibility(View.VISIBLE);
				tv_size.setText(String.valueOf(selectedImageList.size()));
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The grid position is kept before the move; clicks pass the row index the preview pages
			// by, not the cell index.
			final int position = cursor.getPosition();
			// Reads rows in reverse, so with 5 rows cell 0 shows row 4 and cell 4 shows row 0.
			cursor.moveToPosition(cursor.getCount() - 1 - position);
			cursor.getColumnIndex(MediaStore.Images.Media._ID);
			int photoIDIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			int photoPathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			int bucketDisplayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			int photoWidthIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
			int photoHeightIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
			String id = cursor.getString(photoIDIndex);
			String path = cursor.getString(photoPathIndex);
			String bucketName = cursor.getString(bucketDisplayNameIndex);
			String width = cursor.getString(photoWidthIndex);
			String height = cursor.getString(photoHeightIndex);
			logger.debug("bucketName=" + bucketName + ", path=" + path);
			
			final Holder holder = new Holder();
			holder.imgView = (ImageView) view.findViewById(R.id.imgview_photo);
			holder.imgViewSelectedFlag = (ImageButton) view
					.findViewById(R.id.imgview_selected_flag);
			if(useageType == 2)
				holder.imgViewSelectedFlag.setVisibility(View.GONE);
			holder.text = (TextView) view
					.findViewById(R.id.item_image_grid_text);
			view.setTag(holder);
			// Clears the recycled cell's old picture so it does not flash while the new thumbnail
			// loads.
			holder.imgView.setImageBitmap(null);
			if(path!= null && !path.isEmpty())
			{
				String url = StorageManager.getInstance().getFormatFileName(path);
				ImageLoaderUtil.getInstance().loadImage(ImageLoader.getInstance(), url, holder.imgView, AppContext.getAppContext().getDisplayImgOptions());
				holder.text.setBackgroundColor(0x00000000);
				final ImageItem imgItem = new ImageItem();
				imgItem.imageId = id;
				imgItem.imagePath = path;
				imgItem.width = width;
				imgItem.height = height;
				// A new ImageItem is flagged selected when its id is already in the selection
				// list, which is how selection survives rebinding and preview round trips.
				if (selectedImageList != null) {
						for (ImageItem item : selectedImageList) {
							if (item.imageId.equals(id)) {
								if(AppContext.getAppContext().getApplicationType()==1)
									holder.imgViewSelectedFlag.setImageResource(R.drawable.icon_data_select);
								else
									holder.imgViewSelectedFlag.setImageResource(R.drawable.poll_photo_selected_patient);
								imgItem.isSelected = true;
								break;
							}
					}							
				}
				// Cells are recycled, so the unselected icon must be set explicitly or an earlier
				// binding's selected icon would remain.
				if (!imgItem.isSelected) {
					holder.imgViewSelectedFlag.setImageResource(R.drawable.icon_data_unselect);
				}

				// Only selectable grids react to taps on the flag; in usage type 2 the flag is
				// hidden and gets no listener.
				if(useageType== 1)
				{
					holder.imgViewSelectedFlag.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							onItemClick(imgItem,holder);
						}
					});

				}
				
				// For example, with 5 rows, cell 0 is row 4 and the preview opens at index 4.
				holder.imgView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (useageType == 1)
							gotoPreviewPhoto(imageBucket, selectedImageList, cursor.getCount() - 1 - position, imgItem);

						else if (useageType == 2)
							gotoPreviewPhoto(imgItem.imagePath, imgItem);
					}
				});
			}

		}

	}
}
