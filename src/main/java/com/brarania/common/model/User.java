/*
 * Account data shared by doctors and patients: a UserInfo plus tokens, image ids, a birthday, a
 * status code and lastFlag, each with a getter and setter. Patient extends it and sets status to 2
 * in its constructor.
 */
package com.brarania.common.model;

import java.io.Serializable;

/**
 * ClassName: User <br>
 * Function: 医生和患者共有的账户信息. <br>
 * A new user already holds an empty UserInfo, so getUserInfo() never returns null unless
 * setUserInfo(null) is called.
 */
public class User implements Serializable {

	/**
	 * A fixed serial version. UserInfo is Serializable too, so the nested object serialises with
	 * the user.
	 */
	private static final long serialVersionUID = 1L;

	private UserInfo userInfo = new UserInfo();
	/**
	 * The two tokens are separate fields with separate setters; setting one leaves the other as it
	 * was.
	 */
	private String userToken;//用户令牌
	private String accessToken;//访问令牌
	private String profilePicOriginalId;//头像原图ID
	private String backgroundImageId;//背景图ID
	private String birthday;//生日
	private int status;//状态
	/**
	 * An int that starts at 0 and is read and written only through getLastFlag and setLastFlag.
	 */
	private int lastFlag;

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getProfilePicOriginalId() {
		return profilePicOriginalId;
	}

	public void setProfilePicOriginalId(String profilePicOriginalId) {
		this.profilePicOriginalId = profilePicOriginalId;
	}

	public String getBackgroundImageId() {
		return backgroundImageId;
	}

	public void setBackgroundImageId(String backgroundImageId) {
		this.backgroundImageId = backgroundImageId;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getLastFlag() {
		return lastFlag;
	}

	public void setLastFlag(int lastFlag) {
		this.lastFlag = lastFlag;
	}
}
