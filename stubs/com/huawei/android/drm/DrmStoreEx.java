// Stands in for the device vendor's framework DrmStoreEx: the DRM object types of the device's DRM store.
package com.huawei.android.drm;

public class DrmStoreEx {
    public static class DrmObjectType {
        public static final int DRM_SEPARATE_DELIVERY = 4;
    }
}
