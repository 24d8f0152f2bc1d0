// Stands in for the device vendor's framework DownloadsEx: the public downloads uri of Android's download provider.
package com.huawei.android.provider;

import android.net.Uri;

public class DownloadsEx {
    public static class Impl {
        public static Uri getPubliclyAccessibleDownloadsUri() {
            return Uri.parse("content://downloads/public_downloads");
        }
    }
}
