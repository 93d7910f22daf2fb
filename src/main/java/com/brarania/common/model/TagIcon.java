package com.brarania.common.model;

import java.io.Serializable;

/**
 * ClassName: TagIcon <br>
 * Function: 标签的显示内容: 文字, 背景图和文字颜色. <br>
 */
public class TagIcon implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 患者标签 (shown as a patient / receiver tag)
	 */
	public boolean isPatient = false;

	private String tagText;//标签文字
	private int drawable;//背景图资源ID
	private int color;//文字颜色

	public String getTagText() {
		return tagText;
	}

	public void setTagText(String tagText) {
		this.tagText = tagText;
	}

	/**
	 * The background drawable resource id, 0 when none was set.
	 */
	public int getDrawable() {
		return drawable;
	}

	public void setDrawable(int drawable) {
		this.drawable = drawable;
	}

	/**
	 * The text colour (an ARGB colour, not a resource id), 0 when none was set.
	 */
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
