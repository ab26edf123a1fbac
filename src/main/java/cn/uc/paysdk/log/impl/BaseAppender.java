/*
 * Turns a log record into a text payload for the appenders that extend this class. format runs the
 * formatter and then passes the result through the optional encryptor; with no formatter it
 * returns an empty payload. encryptToString is a separate path: it runs SecurityUtil.encryptM9 and
 * wraps the bytes in a string. setFormatter and setEncryptor must be called before appending, or
 * records come out empty or unencrypted.
 */
package cn.uc.paysdk.log.impl;

import android.text.TextUtils;

import cn.uc.paysdk.common.security.Base64DecoderException;
import cn.uc.paysdk.common.security.SecurityUtil;
import cn.uc.paysdk.log.Appender;
import cn.uc.paysdk.log.LogContext;
import cn.uc.paysdk.log.LogEncryptor;
import cn.uc.paysdk.log.LogFormatter;
import cn.uc.paysdk.log.LogRecord;

import java.io.UnsupportedEncodingException;

public abstract class BaseAppender implements Appender {

    protected LogFormatter formatter;
    protected LogEncryptor encryptor;
    
    public void setEncryptor(LogEncryptor encryptor) {
        this.encryptor = encryptor;
    }

    @Override
    public void setFormatter(LogFormatter formatter) {
        this.formatter = formatter;
    }
    
    /**
     * Empty or null text, or a missing encryptor, returns the input unchanged, so an empty
     * formatted record stays empty rather than being encoded.
     */
    String encrypt(String original){
    	if(TextUtils.isEmpty(original) || this.encryptor == null){
    		return original;
    	}
    	return this.encryptor.encode(original);    	
    }	
    
    protected String format(LogContext context, LogRecord record) {
    	if(this.formatter == null){    		
    		return "";
    	}
    	return encrypt(this.formatter.formatRecord(context, record));
    }
    
    
	/**
	 * ISO-8859-1 maps each byte value 0–255 to exactly one char, so the encrypted bytes pass into
	 * the string without loss. Either error is only printed and yields "", as does empty input.
	 */
	String encryptToString(String data) {
		if (!TextUtils.isEmpty(data)) {
			try {
				byte[] encode = SecurityUtil.encryptM9(data);
				return new String(encode, "ISO-8859-1");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (Base64DecoderException e2) {
				e2.printStackTrace();
			}
		}
		return "";
	}
}
