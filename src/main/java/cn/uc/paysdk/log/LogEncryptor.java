/*
 * Maps a log text to its encoded text; implementations choose the encoding.
 */
package cn.uc.paysdk.log;

public interface LogEncryptor {
    String encode(String original);
}
