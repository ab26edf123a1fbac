/*
 * Checked error that SecurityUtil throws when the client key isn't valid Base64.
 */
package cn.uc.paysdk.common.security;

public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
