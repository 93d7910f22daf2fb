/*
 * Base for request actions that build JSON bodies by string concatenation. The url field defaults
 * to an address joined from Constants. Subclasses implement constructRequest on a map of strings.
 * constructJson quotes every value, while constructArrayJson inserts values under the key
 * MedicineList as raw JSON. constructMod wraps Parameter entries into Mod/Act/Content objects.
 * Both map builders pass quoted values through escapeJson.
 */
package com.brarania.common.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.brarania.common.constant.Constants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.content.FileBody;

/**
 * 请求Action 处理动作描述类：抽象类
 *
 * 
 */
public abstract class AbsActionw {
	// 请求URL
	public String url;
    // 请求参数
    public Object requestData;
    //标记id
    public int key;

    public FileBody fileBody;

    public Bitmap bitmap;
    //多个模块
    public class Parameter {
        String action;//动作
        String json;//请求参数
        public String Mod;

        public Parameter(String mod, String action, String json) {
            this.Mod = mod;
            this.action = action;
            this.json = json;
        }

        public String getMod() {
            return Mod;
        }

        public void setMod(String mod) {
            Mod = mod;
        }

        public String getAction() {
            return action;
        }
        public void setAction(String action) {
            this.action = action;
        }
        public String getJson() {
            return json;
        }
        public void setJson(String json) {
            this.json = json;
        }

    }
    public AbsActionw(){
        // Each instance starts with this concatenated address; url is public, so callers can
        // replace it after construction.
        this.url = Constants.ServiceDev+Constants.BannerService;
    }
	
	//组装Json
	public abstract void constructRequest(HashMap<String, String> requestMap);

    /**
     * 装配json
     * @param params
     * @return
     */
    public String constructJson(HashMap<String,String> params){
        StringBuffer sb = new StringBuffer();
        // index counts from 1, so entry 1 opens the brace and the entry whose index equals size
        // closes it. For example, three entries give {"a":"1", then "b":"2", then "c":"3"}.
        // Entries follow HashMap iteration order, not insertion order.
        int index=0;
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // An empty map yields "{}" and the loop below does not run.
        if(!iterator.hasNext()){
            sb.append("{}");
        }
        while(iterator.hasNext()){
            index++;
            Map.Entry entry= iterator.next();
            // A single entry opens and closes the object in one append.
            if(params.size()==1){
                sb.append("{"+"\""+entry.getKey()+"\":\""+escapeJson(entry.getValue())+"\"}");
            }else{
                if(index==1){
                    sb.append("{"+"\""+entry.getKey()+"\":\""+escapeJson(entry.getValue())+"\",");
                }else if(index>1&&index<params.size()){
                    sb.append("\""+entry.getKey()+"\":\""+escapeJson(entry.getValue())+"\",");
                }else if(index==params.size()){
                    sb.append("\""+entry.getKey()+"\":\""+escapeJson(entry.getValue())+"\"}");
                }
            }
        }
        // The whole body, values included, is logged under the tag send.
        Log.i("send",sb.toString());
        return sb.toString();
    }

    /**
     * Builds the same layout as constructJson, except that a value under the key MedicineList is
     * appended verbatim, neither quoted nor escaped, so it must be JSON text such as an array. For
     * example, {"MedicineList":[...],"id":"7"}.
     */
    public String constructArrayJson(HashMap<String,String> params){
        StringBuffer sb = new StringBuffer();
        int index=0;
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        if(!iterator.hasNext()){
            sb.append("{}");
        }
        while(iterator.hasNext()){
            index++;
            Map.Entry entry= iterator.next();
            if(params.size()==1){
                // With one entry the value is inserted raw whatever its key, unlike the
                // multi-entry branches below.
                sb.append("{"+"\""+entry.getKey()+"\":"+entry.getValue()+"}");
            }else{
                if(index==1){
                    if (entry.getKey().equals("MedicineList")) {
                        sb.append("{" + "\"" + entry.getKey() + "\":" + entry.getValue() + ",");
                    }else
                        sb.append("{"+"\""+entry.getKey()+"\":\""+escapeJson(entry.getValue())+"\",");
                }else if(index>1&&index<params.size()){
                    if (entry.getKey().equals("MedicineList")) {
                        sb.append("\"" + entry.getKey() + "\":" + entry.getValue() + ",");
                    }
                    else
                    sb.append("\""+entry.getKey()+"\":\""+escapeJson(entry.getValue())+"\",");

                }else if(index==params.size()){
                    if (entry.getKey().equals("MedicineList")) {
                        sb.append("\"" + entry.getKey() + "\":" + entry.getValue() + "}");
                    }
                    else
                        sb.append("\""+entry.getKey()+"\":\""+escapeJson(entry.getValue())+"\"}");
                }
            }
        }
        Log.i("request",sb.toString());
        return sb.toString();
    }

    private static String escapeJson(Object value) {
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * 拼装json
     * @param list
     * @return
     */
    public String constructMod(List<Parameter> list){
        // One Parameter gives a bare object; two or more give an array, where i==0 opens "[" and
        // i==size-1 closes "]". An empty list falls into the loop, appends nothing and returns an
        // empty string.
        StringBuffer sb = new StringBuffer();
        if(list.size()==1){
            // Mod and action are quoted as they stand, while Content is inserted raw from getJson.
            sb.append("{\"Mod\":\""+list.get(0).Mod+"\",\"Act\": \""+list.get(0).getAction()+"\",\"Content\": "+list.get(0).getJson()+"}");
        }else{
            for(int i=0;i<list.size();i++){
                if(i==0){
                    sb.append("[{\"Mod\":\""+list.get(i).Mod+"\",\"Act\": \""+list.get(i).getAction()+"\",\"Content\": "+list.get(i).getJson()+"},");
                }else if(i>0&&i<list.size()-1){
                    sb.append("{\"Mod\":\""+list.get(i).Mod+"\",\"Act\": \""+list.get(i).getAction()+"\",\"Content\": "+list.get(i).getJson()+"},");
                }else if(i==list.size()-1){
                    sb.append("{\"Mod\":\""+list.get(i).Mod+"\",\"Act\": \""+list.get(i).getAction()+"\",\"Content\": "+list.get(i).getJson()+"}]");
                }
            }
        }
        return sb.toString();
    }

}
