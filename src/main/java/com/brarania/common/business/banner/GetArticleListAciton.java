package com.brarania.common.business.banner;

import com.brarania.common.util.AbsActionw;

import java.util.HashMap;

public   class GetArticleListAciton extends AbsActionw {

	
/**
 * "UserID" : 0,   当前用户ID，未登录用户 为 0  
"LoginToken":"",    当前Loging登录令牌  BASE64转换
"SortDirection" : "Desc. Asc" 排序方式   升序  降序
"PageSize" : 20,     每页大小
"PageIndex" : 1,    当前页数
"ACIDList" : "",  所有的ACID，以逗号相隔  无需求 为空
"RefreshTime"  日期  2013/01/23T16:01:01.185    //第一次查询的日期 上传格式应该是20120612164634165
"DeviceID" : 0,     设备ID （ 0 -Unknow  1 -PC  2 -Mobile  3 -Tablet ）      
"ApplicationID" : 0,APP应用ID （ 1 - Windows Store    2-IOS    3-WinPhone    4-Android）      
"ClientVersion" : ""  客户端版本号
 */
	String UserID;
	String LoginToken;
	String PageIndex;
	String ACIDList;
	String RefreshTime;
	
 	public GetArticleListAciton(String userID,String loginToken,String pageIndex,String ACIDList,String refreshTime) {
		 
		UserID = userID;
		LoginToken = loginToken;
		PageIndex = pageIndex;
		this.ACIDList = ACIDList;
		RefreshTime = refreshTime;
	}
 	
 		@Override
		public void constructRequest(HashMap<String, String> map) {
			map.put("UserID", UserID);
			map.put("LoginToken", LoginToken);
			map.put("SortDirection", "DESC");
			map.put("PageSize", "20");
			map.put("PageIndex", PageIndex);
			map.put("ACIDList", ACIDList);
			map.put("RefreshTime", RefreshTime);
			map.put("DeviceID", "2");
			map.put("ApplicationID", "4");
			map.put("ClientVersion","1.0.0.5");
			requestData = constructJson(map);
		}

 	
}
