/*
 * Marker interface with no methods, implemented by ModuleTemplate.
 */
package com.huawei.work.activity;

public interface ModuleInterface {

}
