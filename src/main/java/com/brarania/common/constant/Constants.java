package com.brarania.common.constant;

/**
 * ClassName: Constants <br>
 * Function: 服务地址和消息数据的键. <br>
 * The server base comes from the system property "askdr.server" and defaults to the loopback
 * address, so no server address is fixed in the code.
 */
public class Constants {

	/**
	 * 服务器根地址, without a trailing slash.
	 */
	public static final String SERVER = System.getProperty("askdr.server", "http://127.0.0.1:8765");

	/**
	 * v1 健康服务, the same value as the service address "health_service"; paths such as
	 * "/v1/..." are appended.
	 */
	public static final String HEALTH_SERVICE = SERVER + "/health";

	/**
	 * v1 注册认证服务, the same value as the service address "health_regauth".
	 */
	public static final String REGUTH_SERVICE = SERVER + "/regauth";

	/**
	 * 对象下载服务, the same value as the service address "object_download".
	 */
	public static final String OBJECT_DOWNLOAD = SERVER + "/object";

	/**
	 * 旧接口("ht" 表单)根地址. Ends with "/", so paths like "doctor/..." are appended directly.
	 */
	public static final String ServiceDev = SERVER + "/dev/";

	/**
	 * 轮播图(文章列表)接口, relative to ServiceDev.
	 */
	public static final String BannerService = "article/getArticleList";

	/**
	 * 图片地址前缀: a bare object id appended to it gives the download URL of that object.
	 */
	public static final String IMG_PATH = OBJECT_DOWNLOAD + "/objects/download?object_id=";

	/**
	 * 用户协议页面.
	 */
	public static final String AgreeMent_Url = SERVER + "/agreement.html";

	/**
	 * ClassName: Counts <br>
	 * Function: 计数消息的键和标记. <br>
	 */
	public static class Counts {
		/**
		 * Bundle key of the number of newly invited patients (message 603).
		 */
		public static final String NEW_INVITED_PATIENT_COUNT = "new_invited_patient_count";
		/**
		 * Bundle key of the number of new notices (message 651).
		 */
		public static final String NEW_NOTICE_COUNT = "new_notice_count";
		/**
		 * Stored as the last message content of a chat session opened for a new patient; the
		 * session list shows it as a new relation instead of a message.
		 */
		public static final String NEW_PATIENT_FLAG = "new_patient_flag";
		/**
		 * Reason sent by the tag input when the tag text length tip must be shown.
		 */
		public static final String TXT_COUNT_TIP_SHOW = "txt_count_tip_show";
	}

	/**
	 * ClassName: Invite <br>
	 * Function: 邀请消息的键. <br>
	 */
	public static class Invite {
		/**
		 * Bundle key, true when the new invite list was fetched.
		 */
		public static final String GET_NEW_INVITE_LIST_SUCCESS = "get_new_invite_list_success";
	}

	/**
	 * ClassName: Notice <br>
	 * Function: 公告消息的键. <br>
	 */
	public static class Notice {
		/**
		 * Bundle key, true when the new notice (or patient) list was fetched.
		 */
		public static final String GET_NEW_NOTICES_LIST_SUCCESS = "get_new_notices_list_success";
		/**
		 * Bundle key of the paging cursor returned with the new notices.
		 */
		public static final String NEW_NOTICES_CURSOR = "new_notices_cursor";
	}
}
