/*
 * Schedules monitoring tasks and plain runnables on one lazily created background handler thread.
 * startMonitor posts a message with code 100 whose obj is the task, and when it fires the handler
 * calls the task's onMonitor on that thread. Because the task object is the message token,
 * stopMonitor and a repeated startMonitor cancel only that task's pending message. Each start
 * fires once, and a task runs again only if startMonitor is called again.
 */
package com.huawei.haf.common.dfx;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Dfx监控服务中心类
 */
public final class DfxMonitorCenter {
    private DfxMonitorCenter() {
    }

    /**
     * 添加监控任务
     * 相同的任务需要停止已有的任务并重新监控
     *
     * @param task 监控任务
     */
    public static void startMonitor(DfxMonitorTask task) {
        if (task == null) {
            return;
        }
        Handler handler = DfxMonitorHandler.getHandler();
        // Drops any pending run of the same task, so it is never queued twice and a repeat call
        // restarts its delay.
        handler.removeMessages(100, task);
        // 延时最少为1秒
        handler.sendMessageDelayed(Message.obtain(handler, 100, task), Math.max(task.monitorDelayTime(), 1000L));
    }

    /**
     * 停止监控任务
     *
     * @param task 监控任务
     */
    public static void stopMonitor(DfxMonitorTask task) {
        if (task == null) {
            return;
        }
        DfxMonitorHandler.getHandler().removeMessages(100, task);
    }

    /**
     * 添加runnable
     *
     * @param runnable 任务
     * @param delayed  延时时间
     */
    public static void addRunnable(Runnable runnable, long delayed) {
        if (runnable == null) {
            return;
        }
        Handler handler = DfxMonitorHandler.getHandler();
        // Removing first keeps at most one pending post of this runnable, and a second call
        // restarts its delay.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, delayed);
    }

    private static class DfxMonitorThread {
        private static final DfxMonitorThread INSTANCE = new DfxMonitorThread();

        private final HandlerThread mHandlerThread;

        private DfxMonitorThread() {
            // The thread starts once, when the holder class is first touched by the handler's
            // construction.
            mHandlerThread = new HandlerThread("DfxMonitorThread");
            mHandlerThread.start();
        }

        static Looper getLooper() {
            return INSTANCE.mHandlerThread.getLooper();
        }
    }

    private static class DfxMonitorHandler extends Handler {
        private static final DfxMonitorHandler INSTANCE = new DfxMonitorHandler();

        DfxMonitorHandler() {
            // HandlerThread.getLooper waits until the started thread has its looper ready, so
            // every message is handled on that background thread.
            super(DfxMonitorThread.getLooper());
        }

        /**
         * 处理消息
         *
         * @param msg 消息
         */
        @Override
        public void handleMessage(Message msg) {
            // Other message codes fall through to the default Handler handling.
            if (msg.what == 100) {
                if (msg.obj instanceof DfxMonitorTask) {
                    ((DfxMonitorTask) msg.obj).onMonitor();
                }
                return;
            }
            super.handleMessage(msg);
        }

        /**
         * 获取handler
         * @return Handler
         */
        static Handler getHandler() {
            return INSTANCE;
        }
    }
}
