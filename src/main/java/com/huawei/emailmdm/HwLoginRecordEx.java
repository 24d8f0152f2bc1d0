/*
 * Empty base class with no members or behaviour of its own.
 */
package com.huawei.emailmdm;

public class HwLoginRecordEx {
}
