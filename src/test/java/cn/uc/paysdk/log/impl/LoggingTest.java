/*
 * Exercises the file and network appenders, uploads and the error marker against a LogServer stub
 * that keeps each posted body. Both appender executors run tasks inline, so background appends
 * finish before the assertions. LOG_SERVER, INTEGRATION_MODE and the free-space minimums are
 * static shared state, so tearDown puts them back for later tests.
 */
package cn.uc.paysdk.log.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.common.security.SecurityUtil;
import cn.uc.paysdk.common.utils.TraceRecord;
import cn.uc.paysdk.log.Appender;
import cn.uc.paysdk.log.LogContext;
import cn.uc.paysdk.log.LogFormatter;
import cn.uc.paysdk.log.LogRecord;
import cn.uc.paysdk.log.Logger;
import cn.uc.paysdk.log.util.LogUtil;
import cn.uc.paysdk.stub.LogServer;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private final LogContext context = LogContext.getInstance();
    private LogServer server;

    @Before
    public void setUp() throws Exception {
        CommonVars.context = RuntimeEnvironment.getApplication();
        // Runnable::run executes each task on the calling thread, which turns append into a
        // synchronous write.
        FileAppender.setExecutor(Runnable::run);
        NetworkAppender.setExecutor(Runnable::run);
        server = LogServer.start(0, null);
        // Points every upload and network append at the stub.
        CommonVars.LOG_SERVER = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
        CommonVars.LOG_SERVER = "";
        CommonVars.INTEGRATION_MODE = 0;
        // Restores Config's initial 1 MiB; one test raises both minimums to Long.MAX_VALUE.
        context.getConfig().setMinExternalFreeSpace(1024 * 1024);
        context.getConfig().setMinInternalFreeSpace(1024 * 1024);
    }

    private static LogRecord record(int level) {
        // Code 5021, duration 12 and an empty game id; only the level varies.
        return new LogRecord("pay", "pay.failed", "order refused", "detail", 5021, level, 12, "");
    }

    private static JSONArray entries(String path) throws Exception {
        return LogUtil.readEntries(new FileInputStream(path));
    }

    /**
     * Maps each char of the stored entry to one byte, recovering the ciphertext before it is
     * decrypted.
     */
    private static JSONObject decrypt(String entry) throws Exception {
        return new JSONObject(SecurityUtil.decryptM9ByClientKey(entry.getBytes("ISO-8859-1")));
    }

    @Test
    public void appendSyncWritesAnEncryptedEntryOfTheRecord() throws Exception {
        FileAppender appender = new FileAppender();
        appender.setFileName(LogUtil.buildFileName(1));

        // Level 6 is an error, so the entry carries runtime info and TraceRecord.SEND is set.
        appender.appendSync(context, record(6));

        JSONArray entries = entries(context.getExternalLogPath() + File.separator + appender.getFileName());
        assertEquals(1, entries.length());
        JSONObject entry = decrypt(entries.getString(0));
        // The class field joins category and event with an underscore.
        assertEquals("pay_pay.failed", entry.getString("class"));
        assertEquals("order refused", entry.getString("msg"));
        assertEquals(5021, entry.getInt("code"));
        assertTrue(entry.getJSONObject("runtime").has("totalMemory"));
        assertTrue(TraceRecord.SEND);
    }

    @Test
    public void fullFileIsRenamedToItsUploadNameAndTheListenerGetsIt() {
        final List<String> ready = new ArrayList<>();
        FileAppender appender = new FileAppender();
        appender.setFileName(LogUtil.buildFileName(2));
        // Rotates at two entries: the first append leaves the listener idle, and the second fills
        // the file.
        appender.setFileChecker(new LogFileChecker(2));
        appender.setListener(ready::add);
        String path = context.getExternalLogPath() + File.separator + appender.getFileName();

        appender.append(context, record(3));
        assertTrue(ready.isEmpty());
        appender.append(context, record(3));

        assertEquals(1, ready.size());
        // The full file was renamed away; the listener's path holds both entries, under a name
        // that LogUtil.parseFileDate can read.
        assertFalse(new File(path).exists());
        assertEquals(2, LogUtil.countLogEntries(ready.get(0)));
        assertNotNull(LogUtil.parseFileDate(new File(ready.get(0)).getName()));
    }

    @Test
    public void withoutUsableStorageOldLogsAreCleanedAndTheRecordGoesToTheFallback() throws Exception {
        // Two files in the internal folder: one named for a day long past and one named for today.
        File old = new File(context.getInternalLogPath(), "stat_20200101_log");
        File today = new File(context.getInternalLogPath(), LogUtil.buildFileName(2));
        assertTrue(old.createNewFile() && today.createNewFile());
        // No folder can meet these minimums, so the appender has nowhere to write.
        context.getConfig().setMinExternalFreeSpace(Long.MAX_VALUE);
        context.getConfig().setMinInternalFreeSpace(Long.MAX_VALUE);
        final List<LogRecord> fallen = new ArrayList<>();
        FileAppender appender = new FileAppender();
        appender.setFileName(LogUtil.buildFileName(1));
        appender.setFallbackAppender(new Appender() {
            public void setFormatter(LogFormatter formatter) {
            }

            public void append(LogContext context, LogRecord record) {
                fallen.add(record);
            }

            public void appendSync(LogContext context, LogRecord record) {
            }
        });
        LogRecord record = record(3);

        appender.appendSync(context, record);

        assertEquals(1, fallen.size());
        // The fallback gets the same record object through its background append method.
        assertSame(record, fallen.get(0));
        // Cleaning ran first: the old file is gone while today's file is kept.
        assertFalse(old.exists());
        assertTrue(today.exists());
    }

    @Test
    public void networkAppenderAndUploadFileReachTheLogServer() throws Exception {
        NetworkAppender network = new NetworkAppender();
        network.setFormatter(new SysLogHandler());
        // Posts at once, as a SysLogHandler batch whose type is sys.
        network.append(context, record(3));

        JSONObject sent = new JSONObject(server.bodies().get(0));
        assertEquals("sys", sent.getString("type"));
        assertEquals("order refused", sent.getJSONArray("entries").getJSONObject(0).getString("msg"));

        FileAppender file = new FileAppender();
        file.setFileName(LogUtil.buildFileName(4));
        file.appendSync(context, record(3));
        file.appendSync(context, record(3));
        String path = context.getExternalLogPath() + File.separator + file.getFileName();

        // Posts both entries of the file, still encrypted, as one batch, then deletes the file
        // after the post.
        assertTrue(LogUtil.uploadFile(path, true));

        JSONObject batch = new JSONObject(server.bodies().get(1));
        assertEquals("fatal", batch.getString("type"));
        assertEquals("order refused", decrypt(batch.getJSONArray("entries").getString(1)).getString("msg"));
        assertFalse(new File(path).exists());

        file.appendSync(context, record(3));
        // Stopping the server makes the next post fail; uploadFile still returns true, but the
        // file stays.
        server.stop();
        assertTrue(LogUtil.uploadFile(path, true));
        assertTrue("a failed upload after a good one keeps its file", new File(path).exists());
    }

    @Test
    public void markErrorLeavesAnEntryInTheDaysMarkFile() throws Exception {
        // Set before markError, whose entry is expected to carry the game id.
        CommonVars.INTEGRATION_MODE = 1;

        Logger.markError("init", "init.module_no_space", "game-7");

        // markError names its file with buildFileName(3), and the inline executor means the entry
        // is already written.
        JSONArray entries = entries(context.getExternalLogPath() + File.separator + LogUtil.buildFileName(3));
        JSONObject entry = decrypt(entries.getString(0));
        // markError passes the event as the message.
        assertEquals("init.module_no_space", entry.getString("msg"));
        assertEquals(6, entry.getInt("level"));
        assertEquals("game-7", entry.getString("gameid"));
    }
}
