/*
 * Tests the album, the photo viewer and the profile pictures by serving the device's pictures from
 * an in-memory SQLite table registered as the media store, then driving the screens under
 * Robolectric. Each test starts with two 400x300 PNGs in the Camera folder, one red and one blue,
 * and checks for the blue one by sampling a pixel. Robolectric does not pass activity results back
 * on its own, so returnResult hands the album's result to the activity that opened it. The until
 * helper advances the main looper's clock in 20 ms steps so delayed work and loads can finish
 * between checks.
 */
package com.brarania.album;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.brarania.AppTest;
import com.brarania.common.AppContext;
import com.brarania.common.business.LocalImageLoader;
import com.brarania.common.base.BaseFragmentActivity;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.PatientManager;
import com.brarania.common.constant.Constants;
import com.brarania.common.ui.common.PhotoDisplayFragment;
import com.brarania.common.util.MD5Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.welsanex.askdr.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.stream.Stream;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import backend.BackendServer;
import backend.BackendStore;

/**
 * The album, the photo viewer and the profile pictures of both apps.
 */
public class AlbumTest extends AppTest {

	/**
	 * the device's media store: a table of the images under external storage, queried as MediaProvider did before
	 * Android 10 (selection wrapped in parentheses, so the album list's "group by" in it works)
	 */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * In-memory database made in onCreate; it lives only as long as this provider object.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Columns have no declared types apart from _id, so SQLite keeps each value in the
			// type it was put with; _id as INTEGER PRIMARY KEY numbers the rows 1, 2, ... in
			// insert order.
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id, picasa_id, _data, _display_name, title, _size,"
					+ " bucket_display_name, width, height)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables("images");
			// groupBy and having are passed as null, so any grouping the caller wants can only
			// come through the selection text.
			return builder.query(db, projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The row id from the insert, or -1 if it failed, is appended to the caller's uri as
			// its last path segment.
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void putPictures() throws Exception {
		// The provider is not built by the framework here, so onCreate must be called by hand
		// before it is registered.
		MediaStoreProvider provider = new MediaStoreProvider();
		provider.onCreate();
		// Registered under the media store's authority, the app's MediaStore queries reach this
		// table; each test gets a fresh, empty one.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
		picture("Camera", "red.png", Color.RED);
		picture("Camera", "blue.png", Color.BLUE);
	}

	/** writes a 400x300 picture of one colour into the folder under DCIM and adds it to the media store */
	static void picture(String folder, String name, int color) throws Exception {
		// The file path is what goes into _data, so the app can open the picture from its row; an
		// existing file of the same name is overwritten.
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + folder + "/" + name);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ContentValues values = new ContentValues();
		values.put("_data", file.getPath());
		// The bucket id comes from the folder name, so every picture in one folder shares it:
		// red.png and blue.png both get "Camera".hashCode(), and the folder list shows one row for
		// them.
		values.put("bucket_id", folder.hashCode());
		values.put("bucket_display_name", folder);
		values.put("_display_name", name);
		values.put("width", 400);
		values.put("height", 300);
		// No _id is given, so the provider numbers rows in insert order: red.png gets 1 and
		// blue.png, inserted second, gets 2.
		AppContext.getAppContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** runs the main looper, letting its clock move on, until the condition holds */
	static void until(Callable<Boolean> condition) throws Exception {
		waitUntil(() -> {
			// Each poll moves the clock on 20 ms and runs whatever has come due, then checks the
			// condition.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.call();
		});
	}

	/** the profile tab of a main screen */
	static View profile(Activity main) throws Exception {
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(2);
		// The tab's content is attached on later looper passes, so the header is waited for; the
		// returned tab content view keeps later lookups within the profile.
		until(() -> main.findViewById(R.id.imgView_header) != null);
		return main.findViewById(R.id.realtabcontent);
	}

	/** whether an image view shows a blue picture */
	static boolean blue(ImageView view) {
		if (!(view.getDrawable() instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Only the centre pixel is sampled, so a scaled or cropped blue picture still counts; a
		// drawable that is not a bitmap, or none, gives false.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == Color.BLUE;
	}

	/** the album finished: its result goes back to the activity that opened it */
	static void returnResult(Activity caller, Activity album) {
		// The album's own starting intent is passed back with its result code and data, so the
		// caller's onActivityResult sees the same request as it started; idle then runs what the
		// result posted.
		shadowOf(caller).receiveResult(album.getIntent(), shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void patientPicksPhotoForEditProfile() throws Exception {
		// The patient is saved in the app before it starts, so the app opens as that patient.
		PatientManager.getInstance().savePatient(AppContext.getAppContext(), register(false, "王小明"));
		Activity main = start(com.brarania.patient.ui.wellcome.WelcomeActivity.class);
		profile(main).findViewById(R.id.relLayout_head).performClick();
		Activity edit = next(main);
		ImageView header = edit.findViewById(R.id.imgView_header);
		// back out of the album, then finish it with nothing picked: the header stays
		for (int id : new int[] {R.id.imgView_title_back, R.id.btn_finish}) {
			// Two rounds, each with a fresh album: first the back arrow, then finish with nothing
			// selected; after both the header must still not be blue.
			header.performClick();
			Activity album = next(edit);
			album.findViewById(id).performClick();
			returnResult(edit, album);
		}
		assertFalse(blue(header));
		// other folders: the camera's; its newest picture comes first, the preview opens at it, select, finish
		header.performClick();
		Activity album = next(edit);
		album.findViewById(R.id.tv_otherPics).performClick();
		// The folder list is shown asynchronously after tapping "other pictures", so it is waited
		// for before use.
		until(() -> album.findViewById(R.id.listview_albums) != null);
		ListView folders = album.findViewById(R.id.listview_albums);
		// One row, because both pictures share the Camera bucket id.
		until(() -> folders.getChildCount() == 1);
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		GridView grid = album.findViewById(R.id.gridview_photo);
		// One cell per picture in the folder: red and blue.
		until(() -> grid.getChildCount() == 2);
		// The first cell is the blue picture, so selecting it must turn the header blue at the
		// end.
		grid.getChildAt(0).findViewById(R.id.imgview_photo).performClick();
		until(() -> album.findViewById(R.id.item_iv_ok) != null);
		// Ticks the previewed picture as selected, then the bottom bar finishes the album with it.
		album.findViewById(R.id.item_iv_ok).performClick();
		album.findViewById(R.id.item_bottom).performClick();
		returnResult(edit, album);
		// The header loads the picked picture asynchronously, so it is polled until the centre
		// pixel is blue.
		until(() -> blue(header));
	}

	/**
	 * profile header, preview, change, pick in the album, crop, use: after a new start the profile shows what was
	 * downloaded for the account's new picture (legacy graphics: the crop itself draws no pixels)
	 */
	static void changeProfilePicture(Class<? extends Activity> welcome, String userId) throws Exception {
		Activity main = start(welcome);
		// The account's thumbnail id before the change; the wait below ends once the server holds
		// a different one.
		String before = BackendServer.store().findAccount(userId).profilePictureThumbnailId;
		// Tapping the header opens the preview screen, whose change button opens the album.
		profile(main).findViewById(R.id.imgView_header).performClick();
		Activity preview = next(main);
		preview.findViewById(R.id.btn_change).performClick();
		Activity album = next(preview);
		GridView grid = album.findViewById(R.id.gridview_photo);
		// Here the album opens straight on a grid of two pictures, with no folder step.
		until(() -> grid.getChildCount() == 2);
		// Tapping a picture leads to the crop screen, whose use button sends it.
		grid.getChildAt(0).findViewById(R.id.imgview_photo).performClick();
		until(() -> album.findViewById(R.id.btn_use) != null);
		album.findViewById(R.id.btn_use).performClick();
		// The album finishing is the sign that the cropped picture was handed on.
		until(album::isFinishing);
		// String.valueOf lets the comparison run when there was no picture id before.
		until(() -> !String.valueOf(before).equals(BackendServer.store().findAccount(userId).profilePictureThumbnailId));
		// A new start builds a fresh profile screen, so the header loads from the account as it
		// now stands.
		ImageView header = profile(start(welcome)).findViewById(R.id.imgView_header);
		String url = Constants.IMG_PATH + BackendServer.store().findAccount(userId).profilePictureThumbnailId;
		// Passes only when the header's bitmap is one held in either loader's memory cache under
		// the new picture's URL, which ties what is shown to the new id rather than to an old or
		// placeholder image.
		until(() -> header.getDrawable() instanceof BitmapDrawable && Stream.of(ImageLoader.getInstance(), LocalImageLoader.getInstance())
				.anyMatch(loader -> MemoryCacheUtils.findCachedBitmapsForImageUri(url, loader.getMemoryCache())
						.contains(((BitmapDrawable) header.getDrawable()).getBitmap())));
	}

	@Test
	public void doctorChangesProfilePicture() throws Exception {
		JSONObject doctor = register(true, "王小明");
		// Saved with the digest of the account's password, so the doctor app starts signed in.
		DoctorManager.getInstance().saveDoctor(AppContext.getAppContext(), doctor, MD5Utils.getStringDigest("abc123"));
		changeProfilePicture(com.brarania.doctor.ui.wellcome.WelcomeActivity.class, doctor.getString("doctor_id"));
	}

	@Test
	public void patientChangesProfilePicture() throws Exception {
		JSONObject patient = register(false, "王小明");
		PatientManager.getInstance().savePatient(AppContext.getAppContext(), patient);
		changeProfilePicture(com.brarania.patient.ui.wellcome.WelcomeActivity.class, patient.getString("patient_id"));
	}

	@Test
	public void patientViewsDoctorPicture() throws Exception {
		JSONObject doctor = register(true, "王小明"), patient = register(false, "王小明");
		// A plain blue 300x300 PNG is the doctor's picture, so the viewer can be checked by its
		// centre pixel.
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		BackendStore store = BackendServer.store();
		// The store's monitor is held while the relation list and the account both change, so code
		// that also locks the store does not see half of it.
		synchronized (store) {
			BackendStore.Relation relation = new BackendStore.Relation();
			relation.doctorId = doctor.getLong("doctor_id");
			relation.patientId = patient.getLong("user_id");
			relation.status = 2;
			store.relations.add(relation);
			// The stored object's id becomes the doctor's thumbnail id, so any download of the
			// doctor's picture yields the blue PNG.
			store.findAccount(relation.doctorId).profilePictureThumbnailId = store.putObject(png.toByteArray(), "image/png");
		}
		PatientManager.getInstance().savePatient(AppContext.getAppContext(), patient);
		Activity main = start(com.brarania.patient.ui.wellcome.WelcomeActivity.class);
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
		// Tab 1 holds the doctor list; it is waited for until a row shows the doctor's name.
		until(() -> main.findViewById(R.id.lstView_doctor) != null && texts(main.findViewById(R.id.lstView_doctor)).contains("王小明"));
		((ListView) main.findViewById(R.id.lstView_doctor)).performItemClick(null, 1, 0);
		BaseFragmentActivity detail = (BaseFragmentActivity) next(main);
		// the header opens the viewer once the doctor's details have arrived
		until(() -> detail.getCurrentFragment() instanceof PhotoDisplayFragment
				|| !detail.findViewById(R.id.imgView_header).performClick());
		// The viewer shows the doctor's picture once it has been downloaded and decoded.
		until(() -> detail.findViewById(R.id.imgview_preview) != null && blue(detail.findViewById(R.id.imgview_preview)));
		// Tapping the viewer's background closes it, so the preview view leaves the hierarchy.
		detail.findViewById(R.id.layout_bg).performClick();
		until(() -> detail.findViewById(R.id.imgview_preview) == null);
	}
}
