// Stands in for the device vendor's framework StorageManagerEx: the volumes come from Android's StorageManager;
// a device without the vendor's volume details finds no volume info.
package com.huawei.android.os.storage;

import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.util.List;

public class StorageManagerEx {
    public static StorageVolume[] getVolumeList(StorageManager storageManager) {
        List<StorageVolume> volumes = storageManager.getStorageVolumes();
        return volumes.toArray(new StorageVolume[0]);
    }

    public static VolumeInfoEx findVolumeByUuid(StorageManager storageManager, String uuid) {
        return null;
    }
}
