package com.huawei.hms.network.networkkit.api;

/**
 * Marks the account API; declares no members.
 */
public interface ActivityMarker extends NetworkApiMarker {
}
