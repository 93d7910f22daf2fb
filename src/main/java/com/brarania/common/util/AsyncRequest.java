/*
 * Callback pair for asynchronous requests: success receives the action and its result, failure the
 * action, an error code and a message.
 */
package com.brarania.common.util;

public interface AsyncRequest {

	public void RequestComplete(Object action,Object result);
	
	public void RequestError(Object action,int error,String errorMsg);
	
}
