// Stands in for the vendor's app-connect SDK: one configured app instance.
package com.huawei.agconnect;

public abstract class AGConnectApp {
}
