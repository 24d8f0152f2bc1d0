// Stands in for the vendor's app-connect SDK: which regional route its services take.
package com.huawei.agconnect;

public enum AGCRoutePolicy {
    UNKNOWN
}
