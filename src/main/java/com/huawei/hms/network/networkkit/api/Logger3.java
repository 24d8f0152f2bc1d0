/*
 * Logger contract: init prepares a logger and returns it; println writes one line at a given
 * level.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;

public abstract class Logger3 {
    public abstract Logger3 init(Context context, String infoTag);
    public abstract void println(String logInfo, int level, String processUid, String tag);
}
