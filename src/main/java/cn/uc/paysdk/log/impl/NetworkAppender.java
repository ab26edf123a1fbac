/*
 * Sends formatted log records to the server named in CommonVars.LOG_SERVER. append queues
 * appendSync on a shared executor, and appendSync formats the record and posts it in one call.
 * format is overridden so the payload skips the base class encryptor. Nothing is sent when there
 * is no formatter, the payload is empty or no server is set, and upload errors are only logged.
 */
package cn.uc.paysdk.log.impl;

import android.text.TextUtils;
import android.util.Log;

import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.common.utils.LogUploadUtil;
import cn.uc.paysdk.log.LogContext;
import cn.uc.paysdk.log.LogRecord;

import java.util.concurrent.Executor;

/**
 * Network appender
 * 
 */
public class NetworkAppender extends BaseAppender {
	
	private static final String TAG = "NetworkAppender";
	
	/**
	 * Static, so setExecutor changes the executor for every NetworkAppender, including records
	 * appended after the swap.
	 */
	static Executor executor = LogContext.NETWORK_EXECUTOR;
		
	static void setExecutor(Executor executor) {
		NetworkAppender.executor = executor;
	}

	@Override
	public void append(final LogContext context, final LogRecord record) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				appendSync(context, record);
			}
		});
	}
	
	@Override
	public void appendSync(LogContext context, LogRecord record)
	{
		String payload = format(context, record);
		
		if (!TextUtils.isEmpty(payload)) {
			if(!TextUtils.isEmpty(CommonVars.LOG_SERVER)) {
				
				try {
					Log.d("HTTPDNS_LOG", "Shell上传日志：" + CommonVars.LOG_SERVER);
					LogUploadUtil.postLogToRemoteServerByBatch(CommonVars.LOG_SERVER, payload);
				} catch (Throwable e) {
					Log.d(TAG, String.valueOf(e.getMessage()));
				}
			}
		}
	}

	@Override
	protected String format(LogContext context, LogRecord record) {
		if(this.formatter == null){    		
    		return "";
    	}
		return this.formatter.formatRecord(context, record);
	}
}
