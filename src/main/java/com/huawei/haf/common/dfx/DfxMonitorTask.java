package com.huawei.haf.common.dfx;

/**
 * dfx监控任务接口
 */
public interface DfxMonitorTask {
    /**
     * 监控
     */
    void onMonitor();

    /**
     * 监控延时
     *
     * @return 延时
     */
    long monitorDelayTime();
}
