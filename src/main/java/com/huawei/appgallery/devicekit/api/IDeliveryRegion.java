/*
 * Contract for resolving the delivery region asynchronously, using a pluggable store invoker for
 * network lookups.
 */
package com.huawei.appgallery.devicekit.api;

import android.content.Context;

import com.huawei.hmf.tasks.Task;

public interface IDeliveryRegion {
    void setStoreInvoker(IStoreInvoker invoker);
    Task<Region> getDeliveryRegion(Context context);
}
