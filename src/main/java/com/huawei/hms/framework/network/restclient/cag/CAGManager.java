/*
 * Process-wide singleton for gateway state: an in-memory map of failed gateway hosts, mirrored to
 * preferences, plus per-origin connection counts and an init flag. CAGInterceptor and
 * PreconnectCallback write failures through downgrade and clear them through the error map.
 * disable resets the flag and empties all three maps.
 */
package com.huawei.hms.framework.network.restclient.cag;

import android.content.Context;

import com.huawei.hms.framework.common.ContextHolder;
import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.network.httpclient.Interceptor;

import java.util.concurrent.ConcurrentHashMap;

public class CAGManager {

    private CAGInterceptor cagInterceptor;

    private ConcurrentHashMap<String, String> cagConfigMap = new ConcurrentHashMap<>(8);

    private ConcurrentHashMap<String, Integer> cagConnectionMap = new ConcurrentHashMap<>(8);

    /**
     * Package-private so PreconnectCallback can read and remove entries directly; keys are gateway
     * hosts.
     */
    ConcurrentHashMap<String, CagInfo> cagErrorMap = new ConcurrentHashMap<>(8);

    private boolean isInited = false;

    /**
     * The field is volatile so the double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private static volatile CAGManager instance = null;

    private int defaultConnectionCount = 2;

    private CAGManager() {

    }

    /**
     * get CAGManager instance
     */
    public static CAGManager getInstance() {
        if (instance == null) {
            synchronized (CAGManager.class) {
                if (instance == null) {
                    instance = new CAGManager();
                }
            }
        }
        return instance;
    }

    /**
     * the CAG status
     */
    public boolean isInited() {
        return isInited;
    }

    /**
     * disable the CAG
     */
    public void disable() {
        isInited = false;
        cagConfigMap.clear();
        cagConnectionMap.clear();
        cagErrorMap.clear();
        Logger.v("CAGManager", "CAGManager disable");
    }

    /**
     * get the CAG interceptor
     */
    public Interceptor getInterceptor() {
        if (cagInterceptor == null) {
            cagInterceptor = new CAGInterceptor();
        }
        return cagInterceptor;
    }

    public ConcurrentHashMap<String, CagInfo> getCagErrorMap() {
        return cagErrorMap;
    }

    /**
     * Worked cases: an origin with no entry returns 0, a stored 3 returns 3, and a stored -1
     * returns defaultConnectionCount (2 unless it is changed).
     */
    public int getConnectionCount(String origin) {
        Integer config = cagConnectionMap.get(origin);
        if (config == null) {
            return 0;
        }
        return config >= 0 ? config : defaultConnectionCount;
    }

    /**
     * This changes only the value returned for origins whose stored count is negative.
     */
    public void setConnectionCount(int connectionCount) {
        defaultConnectionCount = connectionCount;
    }

    /**
     * Replaces any earlier record for the same gateway with a failed status stamped with the
     * current time, then persists it.
     */
    void downgrade(String cagHost, String host, CAGManager cagManager) {
        CagInfo cagInfo = new CagInfo();
        cagInfo.setHost(host);
        cagInfo.setErrorTime(System.currentTimeMillis());
        cagInfo.setStatus(false);
        cagManager.getCagErrorMap().put(cagHost, cagInfo);
        persistenceErrorInfo(ContextHolder.getAppContext(), cagInfo, cagHost);
    }

    private void persistenceErrorInfo(Context context, CagInfo cagInfo, String cagHost) {
        // Without an app context, only the in-memory record is kept.
        if (context != null) {
            // The record is stored as host#errorTime#status, for example "a.com#<millis>#false".
            SharePreferenceUtil.set(context, cagHost, cagInfo.getHost() + "#" + cagInfo.getErrorTime() + "#" + cagInfo.isStatus());
        }
    }

    public void init(Context context, String cagConfig, String cagParams) {

    }

    public void setProbeTime(long seconds) {

    }

    public void setTimeout(long timeout) {

    }

}
