/*
 * Sends log lines to Logger2's file logging. The shared instance is wrapped in AsyncLogger, so
 * init and println run on the log thread pool in task order. init configures Logger2 with a Log
 * folder under the app's files directory, level 0, console output on and a buffer size of 50.
 * Levels 3 to 6 map to Logger2's debug, info, warn and error; other levels and null content are
 * dropped.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.util.Log;

import java.io.File;

public final class FileLogger extends Logger3 {

    /**
     * Callers only get the async wrapper, so file writes stay off their threads.
     */
    private static final Logger3 instance = new AsyncLogger(new FileLogger());

    private FileLogger() {
    }

    public static Logger3 getInstance() {
        return instance;
    }

    private void configureLogDir(Context context) {
        File baseDir = getFilesDir(context);
        // When getFilesDir returns null, Logger2 is left unconfigured and nothing is logged about
        // it.
        if (baseDir != null) {
            File logFileDir = new File(baseDir, "Log");
            setupWriter(context, logFileDir);
            Log.i("FeedbackNode", "HMS log-dir is: " + logFileDir);
        }
    }

    @Override
    public Logger3 init(Context context, String sdkInfo) {
        configureLogDir(context);
        return this;
    }

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    private void setupWriter(Context context, File logFileDir) {
        Logger2.LogConfig logConfig = new Logger2.LogConfig();
        logConfig.setLevel(0);
        logConfig.setFilePath(logFileDir.getPath());
        logConfig.setConsole(true);
        logConfig.setBufferSize(50);
        Logger2.configure(context, logConfig);
    }

    @Override
    public void println(String content, int level, String processUid, String tag) {
        if (content == null) {
            return;
        }
        if (processUid == null) {
            processUid = "null";
        }
        switch (level) {
            case 3:
                Logger2.debug(processUid, content);
                break;
            case 4:
                Logger2.info(processUid, content);
                break;
            case 5:
                Logger2.warn(processUid, content);
                break;
            case 6:
                Logger2.error(processUid, content);
                break;
            default:
                break;
        }
    }
}
