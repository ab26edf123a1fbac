/*
 * Helpers for the on-disk log format and its upload. Each entry is stored as a 4-byte big-endian
 * length followed by that many UTF-8 bytes: writeEntry and appendToFile write this layout, and
 * readEntries and countStreamEntries parse it. buildFileName gives names a type prefix and a date,
 * buildUploadFileName renames them with a timestamp and sequence on handoff, and parseFileDate
 * reads the date back. uploadFile reads all entries, lets a handler chosen by name prefix build
 * the batch, posts it and records the result in LogContext.sIsUploadSuccess.
 */
package cn.uc.paysdk.log.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.common.security.StreamUtil;
import cn.uc.paysdk.common.utils.DateUtil;
import cn.uc.paysdk.common.utils.LogUploadUtil;
import cn.uc.paysdk.log.LogContext;
import cn.uc.paysdk.log.LogFormatter;
import cn.uc.paysdk.log.impl.AnrLogHandler;
import cn.uc.paysdk.log.impl.BaseLogHandler;
import cn.uc.paysdk.log.impl.FatalLogHandler;
import cn.uc.paysdk.log.impl.StatLogHandler;
import cn.uc.paysdk.log.impl.SysLogHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Log Utility
 * 
 */
public class LogUtil {
	public static final String SYS_PREFIX = "sys";
	public static final String STAT_PREFIX = "stat";
	public static final String MARK_PREFIX = "mark";
	public static final String FATAL_PREFIX = "fatal";
	public static final String ANR_PREFIX = "anr";
	public static final String UPLOAD_SUFFIX = "_upload";

	static final String DATE_TIME_PATTERN = "yyyyMMddHHmmss";
	static final String DATE_PATTERN = "yyyyMMdd";
	static final int DATE_TIME_LENGTH = DATE_TIME_PATTERN.length();
	static final int DATE_LENGTH = DATE_PATTERN.length();

	static final int MAX_COUNTER = 0x40000000;
	private static final String TAG = "LogUtil";
	private static int counter = 0;

	/**
	 * Values run 1 up to 0x40000000; the next call pushes counter past MAX_COUNTER, resets it and
	 * returns 0, then counting restarts at 1.
	 */
	private static int nextSequence() {
		counter++;
		if (counter > MAX_COUNTER) {
			counter = 0;
		}
		return counter;
	}

	/**
	 * Returns 0 when the file cannot be opened; a malformed entry stops counting and the count so
	 * far is returned.
	 */
	public static int countLogEntries(String filePath) {
		try {
			InputStream in = new FileInputStream(filePath);
			return countStreamEntries(in);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Types 1 to 5 pick a prefix; any other type leaves it empty. For example, type 2 gives
	 * "stat_" plus today's yyyyMMdd plus "_log", whose second "_" segment parseFileDate reads as
	 * an 8-digit date.
	 */
	public static String buildFileName(int type) {
		String prefix = "";

		switch (type) {
		case 1: {
			prefix = SYS_PREFIX;
			break;
		}
		case 2: {
			prefix = STAT_PREFIX;
			break;
		}
		case 3: {
			prefix = MARK_PREFIX;
			break;
		}
		case 4: {
			prefix = FATAL_PREFIX;
			break;
		}
		case 5: {
			prefix = ANR_PREFIX;
			break;
		}
		}

		return prefix + "_" + formatDate(new Date(), DATE_PATTERN) + "_log";
	}

	private static String buildUploadPayload(String filename,
			JSONArray entries) throws JSONException {
		LogFormatter formatter = selectHandler(filename);
		return formatter.formatBatch(LogContext.getInstance(), entries);
	}

	public static String formatDateTime(Date date) {
		return LogUtil.formatDate(date, "yyyy-MM-dd HH:mm:ss");
	}

	public static String formatDate(Date date, String pattern) {
		return DateUtil.format(date, pattern);
	}

	/**
	 * The loop runs while available() reports bytes. A short read only logs a warning and the
	 * partial entry is still added. A bad length throws and ends the loop, keeping the entries
	 * read so far. The stream is closed in every case.
	 */
	public static JSONArray readEntries(InputStream in) {
		JSONArray array = new JSONArray();
		DataInputStream reader = null;
		byte data[] = null;
		int len = 0;
		String content = null;

		try {
			reader = new DataInputStream(in);
			while (reader.available() > 0) {
				len = reader.readInt();
				data = new byte[len];
				if (reader.read(data) != len) {
					Log.w(TAG, "read log error");
				}
				content = new String(data, "UTF-8");
				array.put(array.length(), content);
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		} finally {
			StreamUtil.close(reader);
		}

		return array;
	}

	/**
	 * The length prefix counts UTF-8 bytes, not chars: "日志" is 2 chars but 6 bytes. The given
	 * stream is closed on return, and any error, including a null entry, gives false.
	 */
	public static boolean writeEntry(OutputStream out, String entry) {
		boolean result = true;
		DataOutputStream writer = null;

		try {
			writer = new DataOutputStream(out);
			writer.writeInt(entry.getBytes("UTF-8").length);
			writer.write(entry.getBytes("UTF-8"));
		} catch (Throwable e) {
			e.printStackTrace();
			result = false;
		} finally {
			StreamUtil.close(writer);
		}

		return result;
	}

	/**
	 * write entry to file,
	 * 
	 * @param file
	 * @param entry
	 * @return true if success
	 */
	public static boolean appendToFile(String file, String entry) {
		// Missing parent folders are created first. A bare name with no parent writes nothing and
		// returns false. The stream opens in append mode, so entries accumulate in the file.
		boolean result = false;

		try {
			File f = new File(file);
			boolean createdOrExisted = true;

			// 文件不存在，则创建其目录，这里特别注意需要检查创建结果
			if (!f.exists()) {
				File dir = f.getParentFile();
				if (dir == null) {
					createdOrExisted = false;
					Log.e(TAG, "getParentFile result in null, path:" + file);
				} else if (!dir.exists()) {
					createdOrExisted = dir.mkdirs();
					if (!createdOrExisted) {
						Log.e(TAG, "mkdir|createNewFile for writeLog to path:"
								+ file + " failed!");
					}
				}
			}
			if (createdOrExisted) {
				result = writeEntry(new FileOutputStream(file, true), entry);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns true when the file is absent and when a post simply reports failure. It returns
	 * false only when building the payload fails, which also deletes the file, or on an unexpected
	 * error. The file is kept unless the upload succeeded and deleteAfterUpload is set.
	 */
	public static boolean uploadFile(String file, boolean deleteAfterUpload) {
		boolean result = true;
		File f = new File(file);

		// 文件不存在，无需上传
		if (!f.exists()) {
			return result;
		}

		FileInputStream in = null;
		JSONArray entries = null;
		try {
			in = new FileInputStream(f);
			entries = readEntries(in);
			String payload = buildUploadPayload(file, entries);
			if (!TextUtils.isEmpty(payload)) {
				String uri = CommonVars.LOG_SERVER; 
				extractHost(CommonVars.LOG_SERVER);
				boolean retryWithIp = false;
				// Reset before posting so a success from an earlier upload does not carry over to
				// this file.
				LogContext.sIsUploadSuccess = false;
				
				if(!TextUtils.isEmpty(uri)) {
					try {									
						Log.d("HTTPDNS_LOG", "Shell上传日志：" + uri);
						LogContext.sIsUploadSuccess = LogUploadUtil.postLogToRemoteServerByBatch(CommonVars.LOG_SERVER, payload);
					} catch(IOException e) {
						Log.d("HTTPDNS_LOG", "Shell上传日志失败：" + uri + e.getMessage());
						
						// Only an IOException arms the second attempt, and that attempt runs only
						// if extractHost found a non-empty host.
						retryWithIp = true;
						uri = extractHost(CommonVars.LOG_SERVER);
					} catch(NullPointerException e) {
						e.printStackTrace();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}

				if(!TextUtils.isEmpty(uri) && retryWithIp) {
					try {
						String ipUrl = CommonVars.LOG_SERVER;
						Log.d("HTTPDNS_LOG", "使用IP上传日志：" + ipUrl);
						LogContext.sIsUploadSuccess = LogUploadUtil.postLogToRemoteServerByBatch(ipUrl, payload);
					} catch(IOException e) {
						e.printStackTrace();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				if(LogContext.sIsUploadSuccess) {				  
					Log.d("HTTPDNS_LOG", "上传日志成功");
				}
				if(LogContext.sIsUploadSuccess && deleteAfterUpload) {
					f.delete();
				}
			}
		} catch (JSONException e) {
			// 生成上传内容失败，删除该文件
			f.delete();
			result = false;
		} catch (Throwable e) {
			e.printStackTrace();
			result = false;
			Log.e(TAG, "upload failed:" + e.toString());
		} finally {
			StreamUtil.close(in);
		}

		return result;
	}

	/**
	 * Lengths are read but the bodies are skipped without decoding. For example, bytes 00 00 00 03
	 * then "abc" count as 1 entry.
	 */
	public static int countStreamEntries(InputStream in) {
		DataInputStream reader = null;
		int len = 0;
		int count = 0;

		try {
			reader = new DataInputStream(in);
			while (reader.available() > 0) {
				len = reader.readInt();
				reader.skipBytes(len);
				count++;
			}
			return count;
		}

		catch (Throwable e) {
			e.printStackTrace();
		} finally {
			StreamUtil.close(reader);
		}
		return count;
	}

	/**
	 * Every run of 8 digits in the file's own name (not its folders) becomes a 14-digit timestamp,
	 * and then "_upload" plus a sequence number is appended. Example: "dir/stat_" + 8-digit date +
	 * "_log" becomes "dir/stat_" + 14 digits + "_log_upload7".
	 */
	public static String buildUploadFileName(String fileName) {
		File file = new File(fileName);
		// For a bare name getParent is null, and File(null, name) then yields just the renamed
		// name.
		return new File(file.getParent(), file.getName().replaceAll("[0-9]{8}",
				formatDate(new Date(), DATE_TIME_PATTERN))).getPath()
				+ UPLOAD_SUFFIX + nextSequence();
	}

	@SuppressLint("SimpleDateFormat")
	public static Date parseFileDate(String fileName) {
		Date date = null;
		if (TextUtils.isEmpty(fileName)) {
			return date;
		}

		String[] paths = fileName.split("_");
		if (paths == null || paths.length < 2) {
			return date;
		}

		String tmpDate = paths[1];
		int dateLen = -1;
		String pattern = null;

		// 时间戳格式，精确到秒
		if (tmpDate.length() == DATE_TIME_LENGTH) {
			dateLen = DATE_TIME_LENGTH;
			pattern = DATE_TIME_PATTERN;
		}
		// 仅日期的格式
		else if (tmpDate.length() == DATE_LENGTH) {
			dateLen = DATE_LENGTH;
			pattern = DATE_PATTERN;
		}

		if (dateLen > 0 && !TextUtils.isEmpty(pattern)) {
			try {
				date = DateUtil.parse(tmpDate.substring(0, dateLen), pattern);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return date;
	}

	public static String extractHost(String url) {
		String host = "";

		try {
			URL uri = new URL(url);
			host = uri.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// A malformed URL gives "".
		return host;
	}

	// according to sub type, select a log handler, that will generate complete
	// log payload
	private static LogFormatter selectHandler(String fileName) {
		BaseLogHandler handler = null;
		String[] paths = fileName.split(File.separator);
		String actualName = null;

		if (paths != null && paths.length > 0) {
			actualName = paths[paths.length - 1];
			if (actualName.startsWith(SYS_PREFIX)) {
				handler = new SysLogHandler();
			} else if (actualName.startsWith(STAT_PREFIX)) {
				handler = new StatLogHandler();
			}else if (actualName.startsWith(FATAL_PREFIX)) {
				handler = new FatalLogHandler();
			}else if (actualName.startsWith(ANR_PREFIX)) {
				handler = new AnrLogHandler();
			}
		}

		return handler;
	}
}
