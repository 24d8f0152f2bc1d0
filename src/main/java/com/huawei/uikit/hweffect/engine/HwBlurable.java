package com.huawei.uikit.hweffect.engine;

/**
 * Marker interface for views that a blur effect can be applied to.
 */
public interface HwBlurable {
}
