/*
 * Measures and clears the app's cache storage and keeps JSON snapshots in SharedPreferences files
 * named by the MD5 digest of a key. saveDataCache writes each snapshot to its own preferences file
 * and records that digest in an index file. clearCache reads that index to delete those files from
 * shared_prefs, then deletes the index file. It also clears the image loader caches and the app's
 * cache, obb and files directories.
 */
package com.brarania.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarania.common.AppContext;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 文件缓存管理
 *
 *
 */
public class CacheManager {

	/**
	 * Name of the preferences file whose keys list each snapshot file written by saveDataCache.
	 */
	private static String fileCacheIndex = "filecacheindex";//缓存文件索引

	// 获取缓存文件大小
	public String getCacheSize(Context context) {
		long fileSize = 0;
		// The result stays "0KB" when the total is zero or when any size lookup throws before
		// formatting.
		String cacheSize = "0KB";
		try {
			fileSize += FileUtils.getDirSize(context.getFilesDir());
			fileSize += FileUtils.getDirSize(context.getCacheDir());
			fileSize += FileUtils.getDirSize(AppContext.getAppContext()
					.getImageLoader().getDiskCache().getDirectory());
			if (fileSize > 0){
				cacheSize = FileUtils.formatFileSize(fileSize);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cacheSize;
	}
	
	//清除缓存
	public void clearCache(Context context) {
	  try {
		 //清除图片缓存
		 AppContext.getAppContext().getImageLoader().clearDiskCache();
		 AppContext.getAppContext().getImageLoader().clearMemoryCache();
		 // The current time is passed as a cutoff, so only entries modified before that moment are
		 // deleted.
		 clearCacheFolder(context.getCacheDir(), System.currentTimeMillis());
		 clearCacheFolder(context.getExternalCacheDir(),System.currentTimeMillis());
		 clearCacheFolder(context.getObbDir(),System.currentTimeMillis());
		 clearCacheFolder(context.getFilesDir(),System.currentTimeMillis());
		  SharedPreferences fileCache = context.getSharedPreferences(fileCacheIndex, 0);
		  Map<String, ?> map = fileCache.getAll();
		  if(!map.isEmpty()){
			  Set<String> key = map.keySet();
			  for (String k:key){
				  // The path is built by hand from the package name and the digest, matching the
				  // file name that saveDataCache gave getSharedPreferences.
				  File file = new File("/data/data/" + context.getPackageName() + "/shared_prefs/" +
						  k+  ".xml");
				  file.delete();
			  }
		  }
		  File file = new File("/data/data/" + context.getPackageName() + "/shared_prefs/" +
				  fileCacheIndex+  ".xml");
		  file.delete();
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	}

	//递归删除缓存文件夹
	private int clearCacheFolder(File dir, long curTime) {
		int deletedFiles = 0;
		// A null dir, or one that is not a directory, deletes nothing and returns 0.
		if (dir != null && dir.isDirectory()) {
			try {
				for (File child : dir.listFiles()) {
					if (child.isDirectory()) {
						// Subdirectories are emptied first, because File.delete fails on a
						// directory that still has contents.
						deletedFiles += clearCacheFolder(child, curTime);
					}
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

	//保存数据到本地缓存
	public static void saveDataCache(String keyName,JSONObject object,Context context){
		// A null or empty key, or a null object, stores nothing.
		if(keyName==null||keyName.isEmpty()||object==null){
			return;
		}
		String keyDigest = MD5Utils.getStringDigest(keyName);//md5加密后的key
		SharedPreferences settings = context.getSharedPreferences(keyDigest, 0);
		SharedPreferences.Editor  editor = settings.edit();
		// The digest is both the file name and the key inside that file; getDataCache relies on
		// this.
		editor.putString(keyDigest,object.toString());
		editor.commit();
		//把缓存的SharedPreferences文件名保存起来
		SharedPreferences fileCache = context.getSharedPreferences(fileCacheIndex, 0);
		SharedPreferences.Editor  indexEditor = fileCache.edit();
		// Records the snapshot's file name in the index so that clearCache can find and delete it
		// later.
		indexEditor.putString(keyDigest,keyDigest);
		indexEditor.commit();
	}

	//获取缓存数据
	public static JSONObject getDataCache(String keyName,Context context){
		JSONObject object = null;
		if (keyName==null||keyName.isEmpty()){
			return object;
		}
		// Hashes the key the same way saveDataCache did, so the same keyName reaches the same
		// file.
		keyName  = MD5Utils.getStringDigest(keyName);
		SharedPreferences settings = context.getSharedPreferences(keyName, 0);
        String data = settings.getString(keyName,null);
		if(data!=null) {
			try {
				// Unparseable stored text is logged, and the method then returns null.
				object = new JSONObject(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return object;
	}
}
