/*
 * Supplies chat shortcut phrases, grouped by category, from the shortcuts.json asset. One lazily
 * created instance keeps two lists, and both public getters call load first. load parses the file
 * on the first call only and fills the category list and a flat phrase list. After a read or parse
 * failure both lists stay empty and are cached, so the file is not read again.
 */
package com.brarania.common.business.chat;

import com.brarania.common.AppContext;
import com.brarania.common.model.ShortCut;
import com.brarania.common.model.ShortCutCategory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassName: ShortcutManager <br>
 * Function: 聊天快捷短语（分类及各分类下的句子），随应用发布于 assets/shortcuts.json，首次使用时读入. <br>
 */
public class ShortcutManager {
	private static Logger logger = LoggerFactory.getLogger(ShortcutManager.class);

	private static final String SHORTCUT_FILE = "shortcuts.json";

	/**
	 * ClassName: ShortcutManagerHolder <br>
	 * Function: 单例模式. <br>
	 */
	static class ShortcutManagerHolder {
		/**
		 * Created when the holder class is first initialized, which happens on the first
		 * getInstance call.
		 */
		static ShortcutManager manager = new ShortcutManager();
	}

	public static ShortcutManager getInstance() {
		return ShortcutManagerHolder.manager;
	}

	private List<ShortCutCategory> categories;
	private List<ShortCut> shortcuts;

	private ShortcutManager() {
	}

	/**
	 * 全部分类，按文件中的顺序；读取失败时为空列表.
	 */
	public List<ShortCutCategory> getShortcutCategories() {
		load();
		return categories;
	}

	/**
	 * 某分类下的短语，按文件中的顺序；没有时为空列表.
	 */
	public List<ShortCut> getShortcutsByCategory(String categoryCode) {
		load();
		List<ShortCut> list = new ArrayList<ShortCut>();
		// Scans every phrase on each call and returns a new list; a null categoryCode matches
		// nothing, giving an empty list.
		for (ShortCut shortCut : shortcuts) {
			if (shortCut.getShortcutCategoryCode().equals(categoryCode)) {
				list.add(shortCut);
			}
		}
		return list;
	}

	/**
	 * 文件格式：{"categories":[{"shortcut_category_code":..,"category_name":..,
	 * "shortcuts":[{"shortcut_code":..,"sentence":..}]}]}
	 */
	private synchronized void load() {
		// load is synchronized, so a second caller waits and then sees categories already set
		// instead of parsing again.
		if (categories != null) {
			return;
		}
		List<ShortCutCategory> categoryList = new ArrayList<ShortCutCategory>();
		List<ShortCut> shortcutList = new ArrayList<ShortCut>();
		try {
			InputStream in = AppContext.getAppContext().getAssets().open(SHORTCUT_FILE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			try {
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			JSONArray jsonCategories = new JSONObject(out.toString("UTF-8")).getJSONArray("categories");
			for (int i = 0; i < jsonCategories.length(); i++) {
				JSONObject jsonCategory = jsonCategories.getJSONObject(i);
				ShortCutCategory category = new ShortCutCategory();
				category.setShortcutCategoryCode(jsonCategory.getString("shortcut_category_code"));
				category.setCategoryName(jsonCategory.getString("category_name"));
				categoryList.add(category);
				JSONArray jsonShortcuts = jsonCategory.optJSONArray("shortcuts");
				// A category without a shortcuts array keeps its place in the category list but
				// adds no phrases.
				for (int j = 0; jsonShortcuts != null && j < jsonShortcuts.length(); j++) {
					JSONObject jsonShortcut = jsonShortcuts.getJSONObject(j);
					ShortCut shortCut = new ShortCut();
					shortCut.setShortcutCode(jsonShortcut.getString("shortcut_code"));
					shortCut.setShortcutCategoryCode(category.getShortcutCategoryCode());
					shortCut.setCategoryName(category.getCategoryName());
					shortCut.setSentence(jsonShortcut.getString("sentence"));
					shortcutList.add(shortCut);
				}
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
			// Clearing drops the phrases parsed before the failure, so no half-filled lists are
			// published.
			categoryList.clear();
			shortcutList.clear();
		}
		shortcuts = shortcutList;
		// categories is assigned last because its non-null value is what marks loading as done.
		categories = categoryList;
	}
}
