package com.huawei.exchange.service;

/**
 * The task that ServiceProxy runs once its service is bound, as the proxies of this package name
 * it: the emailcommon ProxyTask itself.
 */
public interface ProxyTask extends com.android.emailcommon.service.ProxyTask {
}
