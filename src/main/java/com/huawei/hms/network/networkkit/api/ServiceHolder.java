/*
 * Holds one shared StringTransformer instance, created when the class initialises.
 */
package com.huawei.hms.network.networkkit.api;

public final class ServiceHolder {
    public static final StringTransformer stringTransformer = new GrsQueryImpl();
}
