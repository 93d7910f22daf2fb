package com.brarania.common.model;

/**
 * ClassName: ShortCutCategory <br>
 * Function: 常用语的分类. isSelected marks the category chosen in the shortcut dialog. <br>
 */
public class ShortCutCategory {

	/**
	 * 在常用语对话框中被选中
	 */
	public boolean isSelected = false;

	private String shortcutCategoryCode;//分类编码
	private String categoryName;//分类名字

	public String getShortcutCategoryCode() {
		return shortcutCategoryCode;
	}

	public void setShortcutCategoryCode(String shortcutCategoryCode) {
		this.shortcutCategoryCode = shortcutCategoryCode;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
}
