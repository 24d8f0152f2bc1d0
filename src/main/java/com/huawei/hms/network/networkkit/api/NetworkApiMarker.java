/*
 * Declares NetworkApiMarker, an empty interface that requires no methods of implementers.
 */
package com.huawei.hms.network.networkkit.api;

public interface NetworkApiMarker {
}
