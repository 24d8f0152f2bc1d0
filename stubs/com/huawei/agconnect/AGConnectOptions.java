// Stands in for the vendor's app-connect SDK: the options an app instance is built from.
package com.huawei.agconnect;

public interface AGConnectOptions {
}
