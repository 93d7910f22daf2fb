package com.brarania.common.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: FileUtils <br>
 * Function: 目录大小统计、文件大小格式化、图片保存. <br>
 */
public class FileUtils {
	private static Logger logger = LoggerFactory.getLogger(FileUtils.class);

	/**
	 * Total length in bytes of every file under dir, sub-directories included. A missing
	 * directory counts 0.
	 */
	public static long getDirSize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += file.isDirectory() ? getDirSize(file) : file.length();
			}
		}
		return size;
	}

	/**
	 * Size with two decimals in the largest fitting unit: 512 gives "512B", 2048 gives "2.00KB",
	 * 3145728 gives "3.00MB".
	 */
	public static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024L * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/**
	 * Writes bitmap as JPEG to {external storage}/askdr/{name}.jpg, creating the folder when
	 * needed, and returns the file's path. Failures are logged and give null.
	 */
	public static String saveBitmap(Bitmap bitmap, String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "askdr");
		if (!dir.exists() && !dir.mkdirs()) {
			logger.error("saveBitmap cannot create " + dir);
			return null;
		}
		File file = new File(dir, name + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
			} finally {
				out.close();
			}
		} catch (IOException e) {
			logger.error("saveBitmap " + file + ": " + e.getMessage());
			return null;
		}
		return file.getPath();
	}
}
