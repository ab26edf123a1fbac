package cn.uc.paysdk.log.impl;

import android.text.TextUtils;
import android.util.Log;

import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.common.utils.NetWorkInfoUtil;
import cn.uc.paysdk.common.utils.TraceRecord;
import cn.uc.paysdk.log.Appender;
import cn.uc.paysdk.log.LogCleaner;
import cn.uc.paysdk.log.LogContext;
import cn.uc.paysdk.log.LogFileListener;
import cn.uc.paysdk.log.LogRecord;
import cn.uc.paysdk.log.util.LogUtil;
import cn.uc.paysdk.log.util.RuntimeInfoCollector;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * file appender
 * 
 */
public class FileAppender extends BaseAppender {
	
	private static final String TAG = "FileAppender";
	private static Executor executor = LogContext.FILE_EXECUTOR;	
	private LogFileListener listener;
	private LogFileChecker fileChecker;
	private Appender fallbackAppender;
	String fileName;
		
	/**
	 * Static, so it changes the executor for every FileAppender.
	 */
	static void setExecutor(Executor executor) {
		FileAppender.executor = executor;
	}
	
	/**
	 * Returns null for a null record or an empty message, and writeRecord treats that as nothing
	 * to write. A JSONException still yields whatever fields were put before it.
	 */
	private String encodeRecord(LogRecord record) {
		JSONObject entry = new JSONObject();
		if (record == null || TextUtils.isEmpty(record.getMessage())) {
			return null;
		}
		
		try {
			entry.put("class", record.getCategory() + "_" + record.getEvent());// 事件定义
			entry.put("msg", record.getMessage());// 事件描述
			entry.put("detail", record.getDetail());// 事件详情
			entry.put("code", record.getCode());// 事件编码
			entry.put("level", record.getLevel());// 事件级别
			entry.put("errtime", record.getErrorTime());// 事件发生时间
			entry.put("network", NetWorkInfoUtil.getSubTypeName(CommonVars.context));// 网络状态
			entry.put("duration", record.getDuration());// 事件耗时
						
			// In integration mode 1, an empty game id is filled in on the record itself, so the
			// caller's record is changed.
			if(1 == CommonVars.INTEGRATION_MODE){							
			  if(TextUtils.isEmpty(record.getGameId())){
				  record.setGameId(CommonVars.GAME_ID); 
			  }			
			  entry.put("gameid", record.getGameId()); //游戏id
			}
						
			// Levels 4, 6 and 7 carry runtime info. Only 6 and 7 also set TraceRecord.SEND.
			if(4 == record.getLevel() || 
			   6 == record.getLevel() ||
			   7 == record.getLevel()){
				
				if(6 == record.getLevel() ||
				   7 == record.getLevel()
				) TraceRecord.SEND = true;
			
			  //如果是异常级别的日志，收集runtime状态信息并附加
			  RuntimeInfoCollector runtime = new RuntimeInfoCollector();
			  entry.put("runtime", runtime.getRuntimeInfo(CommonVars.context));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return encryptToString(entry.toString());
	}

	/**
	 * Picks external storage when its free space is strictly above the configured minimum, and
	 * internal storage under the same rule otherwise. With neither, it runs the cleaner once and
	 * retries with tryClean false. Recursion is therefore at most one level deep, and only the
	 * retry can hand the record to the fallback appender.
	 */
	private void writeRecord(LogContext context, boolean tryClean,
			LogRecord record) {
		String dir = null;
		String externalDir = context.getExternalLogPath();

		// 优先选择使用外部存储目录
		// use external for the first consideration
		if (externalDir != null && context.getSystemProxy().getExternalFreeSpace() > context.getConfig().getMinExternalFreeSpace()) {
			dir = externalDir;
		}

		// 如果外部存储不可用，或者剩余空间不足，就用内部存储
		// check internal log path
		if (dir == null) {
			String internalDir = context.getInternalLogPath();
			if (internalDir != null
					&& context.getSystemProxy().getInternalFreeSpace() > context.getConfig().getMinInternalFreeSpace()) {
				dir = internalDir;
			}
		}

		if (dir == null) {

			Log.w(TAG, "没有可用存储空间");
			
			if (tryClean) {
				Log.d(TAG, "开始旧日志检查删除");
				// 尝试删除磁盘内所有旧日志，然后写入一次试试效果
				// no available dir, delete out of date log and try again
				LogCleaner.clean(context, new LogCleanRequest(new Date(), 1));
				writeRecord(context, false, record);
			} else if (fallbackAppender != null) {
				fallbackAppender.append(context, record);
			}
		} else {
			String filePath = dir + File.separator + fileName;
			String payload = encodeRecord(record);

			// An empty payload, including one from failed encryption, writes nothing and skips the
			// full-file check.
			if (!TextUtils.isEmpty(payload)) {
				LogUtil.appendToFile(filePath, payload);
				// check listener 
				if (fileChecker != null) {
					// Rotation needs both a full file and a listener. With no listener set, writes
					// keep going to the same path.
					if (fileChecker.isFull(filePath) && listener != null) {
						// 文件到大小了，通知客户端，创建新的日志文件
						// notify client to create new log file.
											
						//调用日志募集方法
						LogCleaner.collect(context);
						String targetFileName = LogUtil.buildUploadFileName(filePath);
						File currFile = new File(filePath);
						File targetFile = new File(targetFileName);
						// The listener hears of the file only after a successful rename. If the
						// rename fails, the full file stays at filePath and is checked again on
						// the next write.
						if(currFile.renameTo(targetFile)){
							listener.onFileReady(targetFileName);
						}else{
							Log.e(TAG, "重命名文件失败 from:" + filePath + " to:" + targetFileName); 
						}					
					}
				}
			}
		}
	}

	/**
	 * set the listener that receives the renamed log file once it is full
	 *
	 * @param listener
	 *            log file listener
	 */
	public void setListener(LogFileListener listener) {
		this.listener = listener;
	}

	/**
	 * @return current log file listener
	 */
	public LogFileListener getListener() {
		return listener;
	}

	/**
	 * @return current file checker
	 */
	public LogFileChecker getFileChecker() {
		return fileChecker;
	}

	/**
	 * set log file checker
	 *
	 * @param fileChecker
	 *            to this file checker
	 */
	public void setFileChecker(LogFileChecker fileChecker) {
		this.fileChecker = fileChecker;
	}

	/**
	 * set an fallback appender , it will invoked when no storage is
	 * available for writing the record.
	 *
	 * @param appender
	 *            fallback appender
	 */
	public void setFallbackAppender(Appender appender) {
		this.fallbackAppender = appender;
	}

	/**
	 * set file name to append
	 *
	 * @param fileName
	 *            specify the file name to append
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * get file name to append
	 *
	 * @return file name
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Runs on the caller's thread with the same storage choice and retry as append.
	 */
	@Override
	public void appendSync(LogContext context, final LogRecord record) {
		try {
			writeRecord(context, true, record);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Queued on the shared executor. Any Throwable is printed, not rethrown.
	 */
	@Override
	public void append(final LogContext context, final LogRecord record) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					writeRecord(context, true, record);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}
}
