/*
 * Runs the SDK shell the way a game would, under Robolectric. It fills CommonVars, builds the
 * command dispatchers, writes two records through a file appender that rotates and uploads its
 * file, and posts one record straight to the log server. It then prints the log files left in both
 * folders. Without a logServer property the server stays empty, so nothing is posted.
 */
package cn.uc.paysdk;

import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.dexloader.DexLoader;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.IDispatcher;
import cn.uc.paysdk.log.LogContext;
import cn.uc.paysdk.log.LogRecord;
import cn.uc.paysdk.log.impl.FileAppender;
import cn.uc.paysdk.log.impl.LogFileChecker;
import cn.uc.paysdk.log.impl.NetworkAppender;
import cn.uc.paysdk.log.impl.SysLogHandler;
import cn.uc.paysdk.log.util.LogUtil;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: what a game does with the SDK shell. Left out of the test run; README says how to
 * start it.
 */
@RunWith(RobolectricTestRunner.class)
public class PaySdkExample {
    @Test
    public void run() {
        // Shows android.util.Log output, such as SdkLog lines, on the console.
        ShadowLog.stream = System.out;
        CommonVars.context = RuntimeEnvironment.getApplication();
        CommonVars.GAME_ID = "example-game";
        CommonVars.LOG_SERVER = System.getProperty("logServer", "");
        LogContext logContext = LogContext.getInstance();

        Map<Commands, IDispatcher> dispatchers = DexLoader.getInstance().createDispatchers();
        System.out.println("createDispatchers returned " + dispatchers);

        FileAppender file = new FileAppender();
        file.setFileName(LogUtil.buildFileName(1));
        // Rotates at two entries, so the second appendSync below fills the file and fires the
        // listener.
        file.setFileChecker(new LogFileChecker(2));
        file.setListener(name -> System.out.println("uploadFile(" + name + ") returned "
                + LogUtil.uploadFile(name, true) + ", upload success " + LogContext.sIsUploadSuccess));
        // Level 3 is neither an error level nor one that carries runtime info.
        for (int i = 1; i <= 2; i++) {
            file.appendSync(logContext, new LogRecord("pay", "pay.order", "order " + i, "example", 0, 3, 40, ""));
        }

        // Unlike the file appender, this posts the record itself, formatted as a sys batch, to
        // CommonVars.LOG_SERVER.
        NetworkAppender network = new NetworkAppender();
        network.setFormatter(new SysLogHandler());
        network.appendSync(logContext, new LogRecord("init", "init.done", "dispatchers ready", "example", 0, 3, 120, ""));
        System.out.println("network record sent to \"" + CommonVars.LOG_SERVER + "\"");

        for (String dir : new String[]{logContext.getExternalLogPath(), logContext.getInternalLogPath()}) {
            String[] left = new File(dir).list();
            System.out.println("log files left in " + dir + ": " + String.join(", ", left));
        }
    }
}
