package com.brarania.common.model;

/**
 * Model for the Name of a contact for Sorting.
 */
public class SortToken {
    /** 简拼 */
	public String simpleSpell="";
//	拼法
	public String wholeSpell="";
/**
 * 中文名
 */

	public String chName="";
}
