package com.brarania.common.model;

import com.brarania.common.util.CharacterParser;

import java.io.Serializable;

/**
 * ClassName: UserInfo <br>
 * Function: 用户的基本资料(昵称, 头像, 性别, 年龄, 电话, 地区...). <br>
 * The public flags are list state kept by the selection screens.
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 列表中被选中
	 */
	public boolean isSelected = false;
	/**
	 * 已确认, a confirmed item can not be unselected
	 */
	public boolean isConfirm = false;
	/**
	 * 标签组编辑中被删除
	 */
	public boolean isDelete = false;
	/**
	 * 服务产品图标ID
	 */
	public String productIconId;

	private long userId;//用户ID
	private String nickName;//昵称
	private String profilePictureThumbnailId;//头像缩略图ID
	private int age;//年龄
	private int gender;//性别 1 男 2 女
	private long mobile;//手机号, 0 = none
	private String locationCode;//地区编码
	private String alpha;//排序字母
	private String updateTime;//更新时间
	private String qrCode;//二维码内容

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getProfilePictureThumbnailId() {
		return profilePictureThumbnailId;
	}

	public void setProfilePictureThumbnailId(String profilePictureThumbnailId) {
		this.profilePictureThumbnailId = profilePictureThumbnailId;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public long getMobile() {
		return mobile;
	}

	public void setMobile(long mobile) {
		this.mobile = mobile;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public String getAlpha() {
		if (alpha == null || alpha.isEmpty()) {
			// 未设置时取昵称首字的拼音首字母（大写），不是字母时为"#"：列表按它排序分组
			String letter = nickName == null || nickName.isEmpty() ? "#"
					: CharacterParser.getInstance().getSelling(nickName.substring(0, 1)).toUpperCase();
			return letter.matches("[A-Z]") ? letter : "#";
		}
		return alpha;
	}

	public void setAlpha(String alpha) {
		this.alpha = alpha;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}
}
