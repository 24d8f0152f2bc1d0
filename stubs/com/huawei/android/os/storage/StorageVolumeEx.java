// Stands in for the device vendor's framework StorageVolumeEx: the volume's path from Android's StorageVolume.
package com.huawei.android.os.storage;

import android.os.storage.StorageVolume;

import java.io.File;

public class StorageVolumeEx {
    public static String getPath(StorageVolume volume) {
        File dir = volume.getDirectory();
        return dir == null ? "" : dir.getPath();
    }
}
