/*
 * Turns a local file path into the file URI string the image loader expects, through one shared
 * instance.
 */
package com.brarania.common.business;

/**
 * ClassName: StorageManager <br>
 * Function: 本地文件路径转换为图片加载器使用的URI. <br>
 */
public class StorageManager {
	private static StorageManager instance = new StorageManager();

	private StorageManager() {
	}

	public static StorageManager getInstance() {
		return instance;
	}

	public String getFormatFileName(String path) {
		return "file://" + path;
	}
}
