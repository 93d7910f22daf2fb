/*
 * Lists every image folder on external storage, one row per bucket display name with a cover image
 * and an image count. A grouped MediaStore query, started in onCreate, fills
 * GalleryListCursorAdapter. Tapping a row builds an ImageBucket from that row's name and sample
 * path and returns it with performBack under "imageBucket", which AlbumFragment.gotoAlbumList
 * reads to reload its grid.
 */
package com.brarania.common.ui.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.StorageManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AlbumListFragment extends AbsBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private List<ImageBucket>	dataList;
	private ListView			albumsListView;
	private View			fragView;
	
	/** loader ID **/
	private static final int	GALERY_LOADER = 1;
	
	/** a column to read **/
	static final String[] columns = { "DISTINCT " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
									   BaseColumns._ID,
									   MediaStore.Images.Media.BUCKET_ID,
									   MediaStore.Images.Media.DATA,
									   "COUNT(*) as count"};
	/** the list view adapter **/
	private GalleryListCursorAdapter mAdapter;
    /**
     * Handed to SimpleCursorAdapter as the name-to-view mapping, while bindView below also sets
     * the name itself.
     */
    public static final String[] mFromColumns = {
    	MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    	};
    public static final int[] mToFields = {
    	R.id.name
		};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getLoaderManager().initLoader(GALERY_LOADER, null, this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		fragView = inflater.inflate(R.layout.fragment_album_list, null);
		RelativeLayout layoutTitle = (RelativeLayout) fragView.findViewById(R.id.layout_title);
		if (AppContext.getAppContext().getApplicationType() == 2) {
			layoutTitle.setBackgroundColor(getResources().getColor(
					R.color.bg_title_patient));
		}
		albumsListView = (ListView) fragView.findViewById(R.id.listview_albums);

		initView();
		
		return fragView;
	}
	
	private void initView()
	{
		mAdapter = new GalleryListCursorAdapter(getActivity(), R.layout.item_album_list, null,
          		mFromColumns, mToFields, 0 );
		albumsListView.setAdapter(mAdapter);
		albumsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Bundle bundle = new Bundle();
				GalleryListCursorAdapter adp = (GalleryListCursorAdapter) parent.getAdapter();
				Cursor cursor = adp.getCursor();
				// Rows are not reordered here, so the list position is the cursor row.
				cursor.moveToPosition(position);
				int bucketDisplayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				String bucketName = cursor.getString(bucketDisplayNameIndex);
				int photoPathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				String path = cursor.getString(photoPathIndex);
				// The folder is the path up to and including the last directory named after the bucket
				// name: "/sdcard/DCIM/Camera/a.jpg" with "Camera" gives "/sdcard/DCIM/Camera".
				// AlbumFragment uses this as its LIKE prefix.
				int bucketFolderIndex = path.lastIndexOf("/" + bucketName + "/") + 1;
				String bucketFolder = path.substring(0, bucketFolderIndex) + bucketName;
				ImageBucket bucket = new ImageBucket();
				bucket.bucketName = bucketName;
				bucket.bucketFolder = bucketFolder;
				
				bundle.putSerializable("imageBucket", bucket);
				// Returns to the previous screen with the chosen bucket instead of starting a new
				// one.
				performBack(bundle);
				logger.debug("clearData after setItem");
			}
		});
		ImageView cancel;
		cancel=(ImageView)fragView.findViewById(R.id.imgView_title_back);	
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Returns without a bundle, so the caller's result callback receives no
				// "imageBucket".
				performBack();
				logger.debug("clearData after performBack");
			}
		});
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// closes the WHERE clause early to append a GROUP BY per bucket
		String selection = MediaStore.Images.Media.BUCKET_ID + " = " + MediaStore.Images.Media.BUCKET_ID + " ) group by (" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
		return new CursorLoader(getActivity(), imageUri, columns, selection, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		mAdapter.changeCursor(null);
	}
	

    private class GalleryListCursorAdapter extends SimpleCursorAdapter 
    {
		private SimpleCursorAdapter.ViewBinder mViewBinder;
		
		public GalleryListCursorAdapter(Context context, int layout, Cursor c,
										String[] from, int[] to, int flags ) {
			super( context, layout, c, from, to, flags);
		}

		/**
		 * Sets the name, the count and a cover thumbnail loaded from the row's sample path.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			
			final SimpleCursorAdapter.ViewBinder binder = mViewBinder;
			
			int photoPathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			int bucketDisplayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			int countIndex = cursor.getColumnIndexOrThrow("count");

				
			String path = cursor.getString(photoPathIndex);
			String bucketName = cursor.getString(bucketDisplayNameIndex);
			int count = cursor.getInt(countIndex);
			
			Holder holder = new Holder();
			holder.iv = (ImageView) view.findViewById(R.id.image_cover);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.count = (TextView) view.findViewById(R.id.txt_number);
			holder.count.setText(String.valueOf(count));
			holder.name.setText(bucketName);
			// Clears the recycled row's cover before the asynchronous load starts.
			holder.iv.setImageBitmap(null);
			ImageLoader imageloader = ImageLoader.getInstance();
			if(path!=null && !path.isEmpty())
			{
				String url = StorageManager.getInstance().getFormatFileName(path);
				ImageLoaderUtil.getInstance().loadImage(imageloader, url, holder.iv);
			}

		}
		
    }

	static class Holder {
		private ImageView iv;
		private TextView name;
		private TextView count;
	}
}
