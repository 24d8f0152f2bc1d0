// Stands in for the device vendor's framework DiskInfoEx: a disk's kind.
package com.huawei.android.os.storage;

public class DiskInfoEx {
    private final boolean mIsSd;

    public DiskInfoEx(boolean isSd) {
        mIsSd = isSd;
    }

    public boolean isSd() {
        return mIsSd;
    }
}
