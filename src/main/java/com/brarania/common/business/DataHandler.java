package com.brarania.common.business;

/**
 * ClassName: DataHandler <br>
 * Function: 控制层对于返回结果的操作 . <br>
 */
public interface DataHandler<T> {
	/**
	 * onData:返回内容. <br>
	 * 
	 * @param code
	 * @param reason
	 * @param obj
	 */
	void onData(int code, String reason,T obj);
}
