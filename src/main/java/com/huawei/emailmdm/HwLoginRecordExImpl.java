/*
 * Empty subclass of HwLoginRecordEx adding no members or behaviour.
 */
package com.huawei.emailmdm;

public class HwLoginRecordExImpl extends HwLoginRecordEx {
}
