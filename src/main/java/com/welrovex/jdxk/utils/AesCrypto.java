/*
 * Decrypts Base64-encoded AES/CBC/PKCS5Padding ciphertext into UTF-8 text, picking one of two
 * static keys by a type flag and sharing one static IV.
 */
package com.welrovex.jdxk.utils;

import codec.base64.Base64Decoder;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    private static String iv = "";

    private static String primaryKey = "";
    private static String secondaryKey = "";

    /**
     * A type of 1 selects primaryKey and any other value selects secondaryKey. The result is null
     * when decryption fails, because decryptAes catches its own errors.
     */
    public static String decrypt(String msg, int type) {
        String decodeString = null;
        try {
            if (type == 1) {
                decodeString = decryptAes(msg, primaryKey, iv);
            } else {
                decodeString = decryptAes(msg, secondaryKey, iv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodeString;
    }

    public static String decryptAes(String rawData, String key, String iv) throws Exception {
        try {
            // The key bytes are taken as ASCII, and their count sets the AES key size; Cipher.init
            // rejects counts other than 16, 24 or 32.
            byte[] raw = key.getBytes("ASCII");

            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");// "算法/模式/补码方式"
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());//使用CBC模式，需要一个向量iv，可增加加密算法的强度
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
            // A wrong key, a wrong IV or damaged input usually fails the padding check in doFinal,
            // which lands in the catch below and yields null.
            byte[] original = cipher.doFinal(new Base64Decoder().decode(rawData));
            String originalString = new String(original, "utf-8");
            return originalString;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
