// Stands in for the vendor's app framework (HAF): prints a thread's stack and an exception's trace.
package com.huawei.haf.common.exception;

import java.io.PrintWriter;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    public static void dumpStackTraceInfo(Thread thread, Throwable throwable, PrintWriter writer) {
        writer.println("Thread: " + thread.getName() + " (" + thread.getState() + ")");
        for (StackTraceElement element : thread.getStackTrace()) {
            writer.println("\tat " + element);
        }
        if (throwable != null) {
            throwable.printStackTrace(writer);
        }
    }
}
