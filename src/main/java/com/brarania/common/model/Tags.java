/*
 * Holds a list of tag strings together with the ids of the user who created the tagging and the
 * user it targets, each with a getter and setter. AddTag and DeleteTag edit the held list in
 * place. Entries stay unique as long as AddTag is the only way tags are added.
 */
package com.brarania.common.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Tags {

	//发送患者标注医生或者医生保存患者的设备号
	private long    createUserId;
	//用户的身份
	private String  createConfId;
	
	//医生被标记的ID
	private long    targetUserId;
	//患者被标记的id
	private String  targetConfId;
	
	
	//标记列表
	private List<String> tags = new ArrayList<String>();


	public long getCreateUserId() {
		return createUserId;
	}


	public void setCreateUserId(long createUserId) {
		this.createUserId = createUserId;
	}


	public String getCreateConfId() {
		return createConfId;
	}


	public void setCreateConfId(String createConfId) {
		this.createConfId = createConfId;
	}


	public long getTargetUserId() {
		return targetUserId;
	}


	public void setTargetUserId(long targetUserId) {
		this.targetUserId = targetUserId;
	}


	public String getTargetConfId() {
		return targetConfId;
	}


	public void setTargetConfId(String targetConfId) {
		this.targetConfId = targetConfId;
	}


	public List<String> getTags() {
		return tags;
	}


	/**
	 * Keeps the given list object itself, so later AddTag and DeleteTag calls modify the caller's
	 * list.
	 */
	public void setTags(List<String> tags) {
		this.tags = tags;
	}
	
	
	
	
	/**
	 * 添加标签
	 */
	public boolean AddTag(String tag){
		boolean result = false;
		if(this.tags.equals("")){
			return result;
		}
		// Compares each stored tag with the argument using equals. For example, with [a, b],
		// AddTag("b") finds a match, leaves the list unchanged and returns false, while
		// AddTag("c") appends it and returns true.
		Iterator<String> tagit = this.tags.iterator();
		boolean found = false;
		while(tagit.hasNext()){
			String tagit_next = tagit.next();
			if(tagit_next.equals(tag)){
				found = true;
				break;
			}
		}
		if(!found){
			this.tags.add(tag);
			result = true;
		}
		return result;
	}
	
	/**
	 * 删除标记
	 */
	public boolean DeleteTag(String tag){
		boolean result = false;
		if(this.tags.equals("")){
			return result;
		}
		// Removes only the first equal entry, and does it through the iterator, which avoids the
		// ConcurrentModificationException that calling list.remove inside the loop would raise.
		// Returns false when no entry equals the tag.
		Iterator<String> tagit = this.tags.iterator();
		while(tagit.hasNext()){
			String tagit_next = tagit.next();
			if(tagit_next.equals(tag)){
				tagit.remove();
				result = true;
				break;
			}
		}
		return result;
	}
}
