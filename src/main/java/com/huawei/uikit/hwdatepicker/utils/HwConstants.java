/*
 * Holds shared constants for the date picker package; the private constructor prevents
 * instantiation.
 */
package com.huawei.uikit.hwdatepicker.utils;

/**
 * 公共常量
 */
public class HwConstants {
    private HwConstants() {
    }
}
