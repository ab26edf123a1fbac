/*
 * Encrypts UTF-8 text to bytes, and decrypts bytes back to text, with one AES key that every call
 * decodes afresh from Base64. A bad key surfaces as Base64DecoderException. Any other cipher
 * failure surfaces as an unchecked IllegalStateException, so the key error is the only checked
 * one.
 */
package cn.uc.paysdk.common.security;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The M9 cipher: AES over UTF-8 text with the client key. It is the format of entry.xml and of
 * the log entries.
 */
public class SecurityUtil {
    private static final String CLIENT_KEY = "+fciK0kuDxmui7wG8h2RBw==";

    /**
     * Both directions share this method, and the mode picks encryption or decryption. PKCS5
     * padding makes the ciphertext a multiple of 16 bytes, so 5 bytes of text encrypt to 16.
     */
    private static byte[] crypt(int mode, byte[] data) throws Base64DecoderException {
        byte[] key;
        try {
            key = Base64.getDecoder().decode(CLIENT_KEY);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("client key is not Base64: " + e.getMessage());
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("M9 cipher failed", e);
        }
    }

    public static byte[] encryptM9(String text) throws UnsupportedEncodingException, Base64DecoderException {
        return crypt(Cipher.ENCRYPT_MODE, text.getBytes("UTF-8"));
    }

    public static String decryptM9ByClientKey(byte[] data) throws Base64DecoderException {
        try {
            return new String(crypt(Cipher.DECRYPT_MODE, data), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
