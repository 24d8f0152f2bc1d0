// Stands in for the device vendor's framework VolumeInfoEx: a volume's details, holding its disk.
package com.huawei.android.os.storage;

public class VolumeInfoEx {
    private final DiskInfoEx mDisk;

    public VolumeInfoEx(DiskInfoEx disk) {
        mDisk = disk;
    }

    public DiskInfoEx getDisk() {
        return mDisk;
    }
}
