/*
 * Keeps the server's response JSON and the parsed fields message, status and type for subclasses,
 * which do the parsing in parseData. setMyObject stores a result object of any type.
 */
package com.brarania.common.util;

import org.json.JSONObject;

/**
 * Module 抽象类
 * 
 * 
 */
public abstract class AbsModule {
	// 服务端返回结果
	protected JSONObject backJson;
	//解析返回的json
	public String message;
	public String status;
    public String type;
	protected JSONObject jsonObj;
	protected Object result;
	
	public abstract void parseData() throws Exception;

	//返回结果设置
	public void setMyObject(Object obj){
		result = obj;
	}
}
