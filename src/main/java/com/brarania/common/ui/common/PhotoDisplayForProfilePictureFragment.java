/*
 * Shows a local picture in a crop view and, when the user taps Use, writes the cropped bitmap to a
 * fixed file on external storage and uploads it as the current user's profile picture. onCreate
 * reads the picture path from the fragment arguments, and onCreateView inflates the layout and has
 * initView load that path into the crop view. The application type chooses the upload path: type 1
 * uploads through the doctor avatar call, and any other type goes through a generic upload
 * followed by a header update. After a successful upload the current user's picture ids are
 * updated in memory and the fragment navigates back to the main root. Helper methods also cover
 * square clipping from a matrix-scaled image view, dip-to-pixel conversion and bitmap sample-size
 * math.
 */
package com.brarania.common.ui.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.CropImageView;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.CommonManager;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.PatientManager;
import com.brarania.common.business.StorageManager;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.brarania.common.model.ResultData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Shows a chosen picture in a crop view and uploads the cropped result as the current user's
 * profile picture (doctor: uploadAvatar; patient: uploadHeadProfile).
 */
public class PhotoDisplayForProfilePictureFragment extends AbsBaseFragment {
	/**
	 * Both views are assigned only in init() and are read by getClipImagePath.
	 */
	AnimationImageViewEx imageView;
	ProgressBar progressBar;
	
	View view;
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	String imagePath;
	boolean isAttachFile = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Arguments are required; an "attachFile" entry takes precedence over "objectId" as the
		// source of imagePath.
		Bundle bundle=getArguments();
		
	       if(bundle.containsKey("attachFile")) {
	    	        imagePath =  bundle.getString("attachFile");
	       } else {
	    	        imagePath=bundle.getString("objectId");
	       }
	}
	
	/**
	 * Reports success with a toast only when the code is 1; any other code is ignored without a
	 * message.
	 */
	DataHandler updateProfilePicHandler = new DataHandler() {
		@Override
		public void onData(final int what, final String message, final Object obj) {
		    if (what == 1) {
		    	Toast.makeText(getActivity(), "更新成功", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_single_photo_for_profile_picture,container, false);
		// initView looks views up in the inflated layout, so it has to run after view is assigned.
		initView();

		ImageView imgView_back = (ImageView) view.findViewById(R.id.imgView_back);
		
		imgView_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				performBack();
			}
		});
		
		Button btnUse = (Button) view.findViewById(R.id.btn_use);
		btnUse.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// uploadAvatar is the doctors' old backend; a patient's picture goes up through uploadHeadProfile
				if (AppContext.getAppContext().getApplicationType() == 1) {
					upload();
				} else {
					// The crop is saved before uploading because the upload call takes a file
					// path, not a bitmap.
					String path = save2Storage(imagePreview.getCropImage());
					if (path == null) {
						Toast.makeText(getActivity(), getString(R.string.upload_head_image_fail), Toast.LENGTH_SHORT).show();
						return;
					}
					uploadHeadProfile(path, v);
				}
			}
		});
		return view;
	}

	/**
	 * Saves the crop, starts the waiting animation and calls uploadAvatar from a background task.
	 * The callback reads DetailInfo.Avatar, stores the resulting URL on the current doctor and
	 * returns to the main root after a short delay. A missing DetailInfo shows a failure toast
	 * instead.
	 */
	private void upload() {
		final String path = save2Storage(imagePreview.getCropImage());
		if (path == null) {
			Toast.makeText(getActivity(), getString(R.string.upload_head_image_fail), Toast.LENGTH_SHORT).show();
			return;
		}
		AppCommonService.getInstance().startSubmitWaitting();
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				DoctorManager.getInstance().uploadAvatar(path, new DataHandler<JSONObject>() {
					
					@Override
					public void onData(int code, String message, JSONObject obj) {
						AppCommonService.getInstance().stopWaittingAnimating();
						JSONObject json = obj.optJSONObject("DetailInfo");
						if(json != null) {
							// The server's relative avatar path is prefixed with the image base
							// path, and this one URL is stored as both the thumbnail id and the
							// original id.
							String avadar = Constants.IMG_PATH + json.optString("Avatar");
							Doctor user= (Doctor)(AppContext.getAppContext().getCurrentUser());
							
							if(user != null) {
								user.getUserInfo().setProfilePictureThumbnailId(avadar);
								user.setProfilePicOriginalId(avadar);
								
								Handler handler = new Handler();
								// Navigation waits 1000 ms after the ids are updated.
								handler.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										performBackToMainRoot();
									}
								}, 1000);
							}
						} else {
							Toast.makeText(getActivity(), getString(R.string.upload_head_image_fail), Toast.LENGTH_SHORT).show();
						}
					}
				});
				return null;
			}
		};
		task.execute();
	}
	
	private CropImageView imagePreview;
	
	private void initView() {
		imagePreview = (CropImageView) view.findViewById(R.id.image_preview);
		
		int width = 300;
		int height = 300;
		try {
			// The crop view gets a fixed 300 by 300 size; an exception while loading is only
			// printed, which leaves the preview empty.
			imagePreview.setDrawable(Drawable.createFromPath(imagePath), width, height);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Encodes the bitmap as PNG into <external storage>/askdr/Profile/Profile.jpg, creating
	 * missing parent folders, and returns that path. The quality value 90 has no effect on PNG
	 * output.
	 */
	public String save2Storage(Bitmap bitmap) {
		String fullName = null;

		try {
			String rootCacheDir = Environment.getExternalStorageDirectory()
					+ File.separator + "askdr" + File.separator + "Profile"
					+ File.separator;
			File rootDir = new File(rootCacheDir);
			if (!rootDir.exists()) {
				rootDir.mkdirs();
			}
			// The file name is fixed, so each save overwrites the previous one. If writing fails,
			// null is returned.
			fullName = rootCacheDir + "Profile" + ".jpg";
			FileOutputStream fos = new FileOutputStream(fullName);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			fullName = null;
		}

		return fullName;
	}
	
	/**
	 * Runs the synchronous upload on a background thread, then handles the result on the UI thread
	 * in onPostExecute. A successful result yields a thumbnail id and an object id, which are
	 * stored on the current user and sent to the server through updateDoctorHeader or
	 * updatePatientHeader before navigating back.
	 */
	private void uploadHeadProfile(final String clipImagePath, final View view) {
		AppCommonService.getInstance().startSubmitWaitting();
		
		AsyncTask<Void, Void, ResultData> uploadImageThread = new AsyncTask<Void, Void, ResultData>() {
			@Override
			protected ResultData doInBackground(Void... arg0) {
				ResultData resultData = CommonManager.getInstance().syncUploadProfilePic(clipImagePath, 1);
				return resultData;
			}

			@Override
			protected void onPostExecute(ResultData resultData) {
				try {
					// A null result is treated as the network being unreachable.
					if (resultData == null) {
						Toast.makeText(getActivity(), getString(R.string.network_unreached), Toast.LENGTH_SHORT).show();
						return;
					}

					JSONObject msgObj = resultData.getJsonObject();
					// getString throws if a key is missing. The catch below logs it and shows a
					// failure toast.
					String thumbnailId = msgObj.getString("thumbnail_img_id");
					String objectId = msgObj.getString("object_id");
					// Type 1 is handled as a doctor account, matching the cast below; any other
					// type is treated as a patient.
					if (AppContext.getAppContext().getApplicationType() == 1) {
						Doctor doctor = (Doctor)AppContext.getAppContext().getCurrentUser();
						if (doctor != null) {
							doctor.getUserInfo().setProfilePictureThumbnailId(thumbnailId);
							doctor.setProfilePicOriginalId(objectId);
							DoctorManager.getInstance().updateDoctorHeader(getActivity(),
									doctor.getDoctorId(), objectId, updateProfilePicHandler);

							performBackToMainRoot();
						}else{
							Toast.makeText(getActivity(), getString(R.string.upload_head_image_fail), Toast.LENGTH_SHORT).show();
						}
					} else {
						Patient patient = (Patient) AppContext.getAppContext().getCurrentUser();
						if (patient != null) {
							patient.getUserInfo().setProfilePictureThumbnailId(thumbnailId);
							patient.setProfilePicOriginalId(objectId);
							PatientManager.getInstance().updatePatientHeader(getActivity(),
									patient.getPatientId(), objectId, updateProfilePicHandler);

							performBackToMainRoot();
						}else{
							Toast.makeText(getActivity(), getString(R.string.upload_head_image_fail), Toast.LENGTH_SHORT).show();
						}
					}
				}
				catch (Exception ex) {
					Log.e("PhotoDisplayForProfilePictureFragment", ex.toString(), ex);
					// The activity can be gone if the fragment was detached while the upload ran,
					// so the toast is skipped then.
					if (getActivity() != null) {
						Toast.makeText(getActivity(), getString(R.string.upload_head_image_fail), Toast.LENGTH_SHORT).show();
					}
				}
				finally {
					// Runs on every outcome, including the early return, so the button is
					// clickable again and the waiting animation stops. The parameter view here
					// shadows the fragment's view field.
					view.setClickable(true);
					AppCommonService.getInstance().stopWaittingAnimating();
				}
			}
		};

		uploadImageThread.execute();
	}

	/**
	 * Cuts a square of 280 dp, measured on screen, around the view's center out of the displayed
	 * bitmap and saves it. With a 720-pixel view, translation 60, scale 2 and density 2, centerX
	 * is 300, transCenterX is 150, borderlength is 560 / 2 = 280, and locationX is 10. The origin
	 * is clamped to 0, and the side is shrunk to fit the bitmap's width and then its height.
	 */
	private String getClipImagePath() {
		Bitmap bitmap = null;
		try {
			// drawableToBitmap casts to BitmapDrawable, so any other drawable type throws here and
			// leads to a null return.
			bitmap = drawableToBitmap(imageView.getDrawable());
			if(bitmap == null){
				return null;
			}
		} catch (Exception e) {
			logger.error(e.getMessage().toString());
			return null;
		}
		Matrix matrix = imageView.getImageMatrix();
		Activity activity = getActivity();
		
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		
		float[] values = new float[9];
		matrix.getValues(values);
		
		// Center of the view expressed in bitmap coordinates
		int centerX = width / 2 - (int) values[2];
		int centerY = height / 2 - (int) values[5];
		
		int transCenterX = (int) (centerX / values[0]);
		int transCenterY = (int) (centerY / values[0]);
		int borderlength = (int) (dip2px(activity, 140.0f) * 2 / values[0]);
		
		int locationX = transCenterX - borderlength / 2;
		int locationY = transCenterY - borderlength / 2;
		
		if (locationX < 0) {
			locationX = 0;
		}
		if (locationY < 0) {
			locationY = 0;
		}
		if (locationX + borderlength > bitmap.getWidth()) {
			borderlength = bitmap.getWidth() - locationX;
		}
		if (locationY + borderlength > bitmap.getHeight()) {
			borderlength = bitmap.getHeight() - locationY;
		}
		
		Bitmap clipImage = Bitmap.createBitmap(bitmap, locationX, locationY, borderlength, borderlength);
		
		return savePic(clipImage);
	}
	

	/**
	 * Initializes the image loader with its default configuration and then loads imagePath into
	 * the preview. An attached file is resolved as a local file name with the progress bar hidden;
	 * otherwise imagePath is turned into a download URL and loaded with the progress bar.
	 */
	void init() {
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		imageView = (AnimationImageViewEx) view.findViewById(R.id.imgview_preview);
		progressBar = (ProgressBar) view.findViewById(R.id.loading);
		String url;
		if(isAttachFile){
		      progressBar.setVisibility(View.GONE);
		      if(imagePath!=null && !imagePath.isEmpty()){
		    	 url=StorageManager.getInstance().getFormatFileName(imagePath);
		    	 ImageLoaderUtil.getInstance().loadImage(imageLoader, url, imageView,AppContext.getInstance().getDisplayImgOptions());
		      }
		 }else{
			if(imagePath!=null && !imagePath.isEmpty()){
				url=AppCommonService.getInstance().getObjectDownloadUrl(imagePath);
				ImageLoaderUtil.getInstance().loadImage(imageLoader, url, imageView, progressBar);
			}
		 }
	}

	/**
	 * Writes to the same fixed file as save2Storage, but creates only the last folder level. It
	 * returns the path even when writing failed, because the catch does not reset fullName.
	 */
	private String savePic(Bitmap b) {
		String rootCacheDir = Environment.getExternalStorageDirectory()
				+ File.separator + "askdr" + File.separator + "Profile"
				+ File.separator;
		String fullName = null;

		File rootDir = new File(rootCacheDir);

		try {
			if (!rootDir.exists()) {
				rootDir.mkdir();
			}

			fullName = rootCacheDir + "Profile" + ".jpg";

			FileOutputStream fos = new FileOutputStream(fullName);

			b.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fullName;
	}

	private int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 140 dp at density 1.5 gives
		// 210.5, which becomes 210.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Rounds the initial sample size up to a power of two when it is at most 8, and otherwise up
	 * to a multiple of 8: 3 becomes 4, 5 becomes 8, 13 becomes 16.
	 */
	private int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		}
		else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * A value of -1 leaves that limit unset. lowerBound is the smallest factor that keeps the
	 * pixel count within maxNumOfPixels, and upperBound is the largest factor that keeps both
	 * sides at least minSideLength. For example, 4000x3000 with a budget of 1,000,000 gives
	 * lowerBound ceil(3.46) = 4. With no side limit that 4 is returned; with minSideLength 500,
	 * upperBound is min(8, 6) = 6, and 6 is returned.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int)Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int)Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound >= lowerBound) {
			if (maxNumOfPixels == -1 && minSideLength == -1) {
				return 1;
			}
			else if (minSideLength != -1) {
				return upperBound;
			}
		}

		return lowerBound;
	}

	/**
	 * Supports only BitmapDrawable: any other type throws ClassCastException, and a null drawable
	 * throws when getBitmap is called.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		BitmapDrawable bd = (BitmapDrawable)drawable;
		Bitmap bitmap = bd.getBitmap();
		return bitmap;
	}

}
