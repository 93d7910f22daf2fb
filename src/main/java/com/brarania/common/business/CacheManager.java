/*
 * Manages two kinds of local cache. One is a JSON key-value store kept as files in a fixed folder
 * on external storage; the other is the app's own file, cache and image-loader stores, which it
 * can measure and wipe. saveData and getData hash the key with MD5 to build the file name, so each
 * key string maps to one file under rootCacheDir. clearCache empties the image loader caches,
 * prunes the app folders, then deletes the whole JSON store folder, which saveFile recreates on
 * the next write.
 */
package com.brarania.common.business;

import android.content.Context;
import android.os.Environment;

import com.brarania.common.AppContext;
import com.brarania.common.util.FileUtils;
import com.brarania.common.util.MD5Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheManager {

	private static Logger logger = LoggerFactory.getLogger(NoticeManager.class);

	String rootCacheDir;

	private CacheManager(){

		// Ends with a separator so key file names can be appended directly.
		rootCacheDir = Environment.getExternalStorageDirectory() + File.separator+"askdr"+File.separator+"Cache"+File.separator;
		createRootDir();
	}

	static class CacheManagerHolder {

		static CacheManager manager = new CacheManager();
	}

	public static CacheManager getInstance() {
		return CacheManagerHolder.manager;
	}

	/**
	 * Sums only the internal files and cache directories, and returns "0KB" when they are empty or
	 * measuring throws.
	 */
	public String getCacheSize(Context context) {
		String cacheSize = "0KB";
		try {
			long appfilesize = 0;
			appfilesize += FileUtils.getDirSize(context.getFilesDir());
			appfilesize += FileUtils.getDirSize(context.getCacheDir());
			if (appfilesize > 0)
				cacheSize = FileUtils.formatFileSize(appfilesize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cacheSize;
	}

	public void clearCache(Context context) {
		try {
			AppContext.getAppContext().getImageLoader().clearDiskCache();
			AppContext.getAppContext().getImageLoader().clearMemoryCache();
			
			// Each folder gets the current time as its cutoff, so everything modified before the
			// call is removed.
			clearCacheFolder(context.getCacheDir(), System.currentTimeMillis());
			clearCacheFolder(context.getExternalCacheDir(), System.currentTimeMillis());
			clearCacheFolder(context.getObbDir(), System.currentTimeMillis());
			clearCacheFolder(context.getFilesDir(), System.currentTimeMillis());
			clearData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveData(String key, JSONObject dataJson) {
		if (key != null && !key.isEmpty() && dataJson != null) {
			String md5Str = MD5Utils.getStringDigest(key);
			saveFile(md5Str, dataJson);
		}
	}

	public JSONObject getData(String key) {
		JSONObject data = null;
		if (key != null && !key.isEmpty()) {
			String md5Str = MD5Utils.getStringDigest(key);
			data = getFile(md5Str);
		}
		return data;
	}

	private void clearData() {
		String cachePath = rootCacheDir;
		File cacheFile = new File(cachePath);
		deleteDir(cacheFile);
	}

	private boolean saveFile(String key, JSONObject dataJson) {
		File rootFile = new File(rootCacheDir);
		if (!rootFile.exists())
			createRootDir();
		// The .xml extension is only a name: the content is JSON text in the platform default
		// charset, which getFile decodes the same way.
		String fullName = rootCacheDir + key + ".xml";
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fullName);
			byte[] date = dataJson.toString().getBytes();
			fos.write(date);
			fos.flush();
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Returns null for a missing file, a read error or text that is not valid JSON.
	 */
	private JSONObject getFile(String key) {
		JSONObject object = null;
		String fullName = rootCacheDir + key + ".xml";
		File file = new File(fullName);
		if (!file.exists()) {
			return null;
		} else {
			BufferedInputStream bufferedInput = null;
			try {
				byte[] buffer = new byte[1024];
				bufferedInput = new BufferedInputStream(
						new FileInputStream(fullName));

				// Collect all bytes first so multi-byte characters are not split between reads
				ByteArrayOutputStream jsonBytes = new ByteArrayOutputStream();
				int curByte;
				while ((curByte = bufferedInput.read(buffer)) != -1) {
					jsonBytes.write(buffer, 0, curByte);
				}
				bufferedInput.close();
				String jsonString = new String(jsonBytes.toByteArray());
				try {
					return new JSONObject(jsonString);
				} catch (JSONException je) {
					je.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (bufferedInput != null) {
					try {
						bufferedInput.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return object;
	}

	private int clearCacheFolder(File dir, long curTime) {
		int deletedFiles = 0;
		if (dir != null && dir.isDirectory()) {
			try {
				for (File child : dir.listFiles()) {
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, curTime);
					}

					// A subdirectory is deleted after its contents are cleared; File.delete fails
					// on a non-empty directory, so a folder still holding files stays.
					if (child.lastModified() < curTime) {
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deletedFiles;
	}

	private void deleteDir(File file) {
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					deleteDir(files[i]);
				}
			}
			file.delete();
		}
	}

	private boolean createRootDir() {

		boolean success = false;
		try {
			String state = Environment.getExternalStorageState();
			// Nothing is created when external storage is not mounted. success is also false when
			// the folder already exists, because mkdir runs only for a missing one. mkdir makes a
			// single level, so the app root is created first.
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				File file = new File(AppCommonService.getInstance()
						.getAppRootStorage());
				if (!file.exists())
					file.mkdir();
				File f = new File(rootCacheDir);
				if (!f.exists()) {
					success = f.mkdir();
				}
			}
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
		return success;
	}
}
