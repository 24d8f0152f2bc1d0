/*
 * Single callback that receives the response to a support query.
 */
package com.huawei.hiai.translation;

public interface SupportCallback {
    void onSupport(ISupportResponse response);
}
