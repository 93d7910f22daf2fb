/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text through Base64Util. The two methods mirror each other, so text from
 * encrypt decodes only with the same key bytes.
 */
package com.brarania.common.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密工具类
 *
 *
 */
public class AESUtil {

    /**
     * AES加密
     *
     * @param content   加密的字符串
     * @param aeskey key值
     * @return
     */
    public static String encrypt(String content, byte[] aeskey){
        try{
            Cipher aesECB = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(aeskey, "AES");//获得密匙
            // The key must be 16, 24 or 32 bytes long, or init throws; every checked failure here
            // is rethrown as a RuntimeException.
            aesECB.init(Cipher.ENCRYPT_MODE, key);//选择是解密或加密
            byte[] result = aesECB.doFinal(content.getBytes("utf-8")); // 加密
            return Base64Util.encode(result);
        }catch (Exception e){
            throw  new RuntimeException(e) ;
        }
    }

    /**
     * AES解密
     *
     * @param content   解密的字符串
     * @param aeskey key值
     * @return
     */
    public  static String decrypt (String content,byte[] aeskey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(aeskey, "AES");//获得密匙
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The input is Base64-decoded first because encrypt returns Base64 text, not raw
            // ciphertext.
            byte[] result = Base64Util.decode(content); // 解密
            return new String(cipher.doFinal(result), "utf-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
