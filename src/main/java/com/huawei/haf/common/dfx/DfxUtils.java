/*
 * Small helpers for diagnostic output: file names keyed to the current process, stack dumps
 * rendered to text, and timestamp formatting.
 */
package com.huawei.haf.common.dfx;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.haf.common.exception.ExceptionUtils;
import com.huawei.haf.common.os.ProcessUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * dfx工具类
 */
public class DfxUtils {
    private DfxUtils() {
    }

    /**
     * 获取进程前缀文件名
     *
     * @param postfix 后缀
     * @return 文件名
     */
    public static String getProcessPrefixFileName(@NonNull String postfix) {
        // A colon in the process name becomes an underscore, so "app:remote" with ".log" gives
        // "app_remote.log".
        return ProcessUtil.getCurrentProcessName().replace(':', '_') + postfix;
    }

    /**
     * 打印堆栈信息
     *
     * @param thread    线程
     * @param throwable throwable
     * @return 堆栈信息
     */
    public static String dumpStackTraceInfo(@NonNull Thread thread, @Nullable Throwable throwable) {
        StringWriter stringWriter = new StringWriter(2048);
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ExceptionUtils.dumpStackTraceInfo(thread, throwable, printWriter);
        // Closing flushes the PrintWriter into the StringWriter before its text is read.
        printWriter.close();
        return stringWriter.toString();
    }

    /**
     * 日期转字符串
     *
     * @param date 日期
     * @return 格式字符串
     */
    public static String dateToString(long date) {
        // Zero or negative timestamps are treated as unset and shown as N/A.
        if (date <= 0L) {
            return "N/A";
        }
        return dateToFormatString("yyyy-MM-dd HH:mm:ss.SSS", new Date(date));
    }

    /**
     * 日期转格式字符串
     *
     * @param format 格式
     * @param date   日期
     * @return 格式字符串
     */
    public static String dateToFormatString(@NonNull String format, @Nullable Date date) {
        // A new formatter is built per call instead of sharing SimpleDateFormat state across
        // threads, and a null date formats the current time.
        return new SimpleDateFormat(format, Locale.CHINA).format(date == null ? new Date() : date);
    }
}
