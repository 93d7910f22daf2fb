package com.brarania.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * ClassName: BimpUtils <br>
 * Function: 图片缩放与压缩. <br>
 */
public class BimpUtils {

	private static final String FILE_SCHEME = "file://";

	/**
	 * Decodes the image at path (a file path or a "file://" URI) subsampled by the largest power
	 * of two that still leaves it at least width x height, e.g. a 3264x2448 photo asked for
	 * 200x200 decodes at 1/8, 408x306. Returns null when the file cannot be decoded.
	 */
	public static Bitmap resizeImage(String path, int width, int height) {
		String filePath = path.startsWith(FILE_SCHEME) ? path.substring(FILE_SCHEME.length()) : path;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= width
				&& options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Decodes the image at path scaled down, keeping its aspect ratio, to fit inside maxWidth x
	 * maxHeight, e.g. 3264x2448 into 720x720 gives 720x540. Smaller images stay as they are.
	 * Returns null when the file cannot be decoded.
	 */
	public static Bitmap resizeImageWithSize(String path, float maxWidth, float maxHeight) {
		Bitmap bitmap = resizeImage(path, (int) maxWidth, (int) maxHeight);
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * JPEG bytes of bitmap at quality 80, the upload form of a picture.
	 */
	public static byte[] compressImage2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}
}
