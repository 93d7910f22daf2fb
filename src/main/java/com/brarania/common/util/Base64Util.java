/*
 * Wraps Android Base64 with DEFAULT flags, which break the encoded output into lines ending in
 * newlines. Each method returns null for null input.
 */
package com.brarania.common.util;

import android.util.Base64;

/**
 *
 *
 * Base64 工具类
 */
public class Base64Util {

    /**
     * BASE64 encode
     *
     * @param key
     * @return
     */
    public static String getBASE64(String key) {
        if (key == null)
            return null;
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        return Base64.encodeToString(key.getBytes(), Base64.DEFAULT);
    }

    /**
     * BASE64 encode
     *
     * @param key
     * @return
     */
    public static String encode(byte[]  key) {
        if (key == null)
            return null;
        byte[] en = Base64.encode(key, Base64.DEFAULT);
        return new String(en);
    }


    /**
     * BASE64 decode
     *
     * @param key
     * @return
     */
    public static byte[] decode(String key) {
        try{
            if (key == null)
                return null;
            return Base64.decode(key,Base64.DEFAULT);
        }catch (Exception e){
            // Malformed Base64 makes decode throw IllegalArgumentException, which is rethrown
            // unchecked.
            throw  new RuntimeException(e) ;
        }
    }

}
