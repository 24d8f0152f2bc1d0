// Stands in for the vendor's network framework common library: closes a stream, ignoring errors.
package com.huawei.hms.framework.common;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {
    private IoUtils() {
    }

    public static void closeSecure(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.e("IoUtils", "closeSecure IOException", e);
            }
        }
    }
}
