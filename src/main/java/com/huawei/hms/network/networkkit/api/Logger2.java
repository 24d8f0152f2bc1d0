/*
 * Formats log lines, optionally echoes them to logcat, and buffers them in memory before appending
 * them to a file. Every write goes through the synchronized println or configure, which share the
 * static config and BUFFER, so flush runs only while the class lock is held. configure flushes
 * pending lines under the old settings before it swaps in the new ones, so buffered lines land in
 * the old folder.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Log writer: lines at or above the configured level go to logcat (when console is on) and are
 * appended, bufferSize lines at a time, to a file in the configured folder.
 */
public final class Logger2 {
    private static final String FILE_NAME = "petalmail_sdk.log";

    /**
     * Replaced as a whole by configure. The defaults keep INFO and above, write to no console, and
     * write to no file until a folder is set.
     */
    private static LogConfig config = new LogConfig();

    private static final List<String> BUFFER = new ArrayList<>();

    private Logger2() {
    }

    public static class LogConfig {
        private int level = 4;
        private String filePath;
        private boolean console;
        private int bufferSize = 1;

        public void setLevel(int level) {
            this.level = level;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setConsole(boolean console) {
            this.console = console;
        }

        public void setBufferSize(int bufferSize) {
            // Values below 1 become 1, so each line is written at once. With 3, the file is
            // written on every third line.
            this.bufferSize = Math.max(1, bufferSize);
        }
    }

    public static synchronized void configure(Context context, LogConfig logConfig) {
        flush();
        config = logConfig == null ? new LogConfig() : logConfig;
    }

    public static void debug(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        println(Log.INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        println(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }

    private static synchronized void println(int level, String tag, String msg) {
        // Levels are compared as numbers. At level 4 (INFO), debug (3) is dropped and warn (5)
        // passes.
        if (level < config.level) {
            return;
        }
        if (config.console) {
            Log.println(level, tag, msg);
        }
        // Without a folder, lines go to logcat at most and nothing is buffered.
        if (config.filePath == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
        // Each line reads: time, level letter, "/", tag, ": " and the message.
        BUFFER.add(time + " " + LogLevelNames.levelName(level) + "/" + tag + ": " + msg);
        if (BUFFER.size() >= config.bufferSize) {
            flush();
        }
    }

    private static void flush() {
        if (BUFFER.isEmpty() || config.filePath == null) {
            return;
        }
        // The second FileWriter argument appends, so lines already in the file are kept.
        try (FileWriter writer = new FileWriter(new File(config.filePath, FILE_NAME), true)) {
            for (String line : BUFFER) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (IOException e) {
            Log.w("Logger2", "write log failed: " + e.getClass().getSimpleName());
        }
        // The buffer is cleared even after a failed write, so those lines are not written again.
        BUFFER.clear();
    }
}
