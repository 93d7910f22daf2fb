/*
 * Holds one request: its URL, its payload, the JSON text that comes back and, for uploads, the
 * file body.
 */
package com.brarania.common.util;

import org.apache.http.entity.mime.content.FileBody;

/**
 * 请求Action 处理动作描述类：封装请求的URL,参数,请求结果
 *
 * 文件上传时fileBody为真实的文件体
 *
 */
public class AbsAction {
    // 请求URL
    public String url;
    // 请求参数
    public Object requestData;
    //请求结果
    public String jsonString;

    public FileBody fileBody;

}
