/*
 * Finds the process name for a pid by scanning the running-process list from ActivityManager, and
 * caches the current process's name in a static field. isMainProcess compares that cached name
 * with the application package name, because an Android app's main process is named after its
 * package. Lookups that fail come back as an empty string, never null.
 */
package com.huawei.haf.common.os;

import android.app.ActivityManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.huawei.haf.application.BaseApplication;
import com.huawei.haf.common.utils.CommonUtils;

import java.util.List;

/**
 * 进程相关的辅助方法。
 */
public final class ProcessUtil {
    private static String sCurrentProcessName;

    private ProcessUtil() {
    }

    /**
     * 判断是否运行在主进程。
     *
     * @return true 表示当前是主进程。
     */
    public static boolean isMainProcess() {
        return getCurrentProcessName().equals(BaseApplication.getAppPackageName());
    }

    /**
     * 获取当前进程名称
     *
     * @return 进程名
     */
    @NonNull
    public static String getCurrentProcessName() {
        // The cache is filled lazily, and an empty result is not kept as final, so a failed lookup
        // is retried on the next call.
        if (TextUtils.isEmpty(sCurrentProcessName)) {
            sCurrentProcessName = getProcessName(android.os.Process.myPid());
        }
        return sCurrentProcessName;
    }

    /**
     * 获取指定 pid 的进程名，如果获取失败则返回空串。
     *
     * @param pid 进程 ID
     * @return 进程名
     */
    @NonNull
    public static String getProcessName(int pid) {
        String processName = getProcessNameClassical(pid);
        if (TextUtils.isEmpty(processName)) {
            // Turns null into an empty string so the @NonNull contract holds and isMainProcess can
            // call equals without a null check.
            processName = "";
        }
        return processName;
    }

    private static String getProcessNameClassical(int pid) {
        ActivityManager am = CommonUtils.getActivityManager();
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> runningAppList = am.getRunningAppProcesses();
        if (runningAppList == null) {
            return null;
        }
        String processName = null;
        // The loop does not break, so if several entries share the pid, the last one wins; if none
        // match, null is returned.
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppList) {
            if (processInfo.pid == pid) {
                processName = processInfo.processName;
            }
        }
        return processName;
    }
}
