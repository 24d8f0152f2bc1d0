package com.huawei.hms.network.networkkit.api;

/**
 * A received body as bytes (GrowableByteBuffer).
 */
public interface w0 {
    byte[] toByteArray();
}
