/*
 * Hands RequestTask objects to the network thread pool. getInstance builds a new agent on every
 * call and ignores its context. addTask starts the task on the executor from
 * RequestAgentThreadPool.logPoolStats() and passes an empty array, because the task reads its
 * request from its own fields.
 */
package com.huawei.panshi.foundation.network.base;

import android.content.Context;

import com.huawei.hms.network.networkkit.api.RequestAgentThreadPool;
import com.huawei.hms.network.networkkit.api.NetworkLogger;

/**
 * This class adds request tasks to the thread pool.
 */
public final class RequestAgent {
    private static final String TAG = "RequestAgent";

    private RequestAgent() {

    }

    public static RequestAgent getInstance(Context aContext) {
        RequestAgent aInstance = new RequestAgent();
        return aInstance;
    }

    public void addTask(RequestTask task) {
        NetworkLogger.logInfo(TAG, "enter addTask", true);
        task.executeOnExecutor(RequestAgentThreadPool.logPoolStats(), new BaseRequest2[0]);
    }
}
