// Stands in for the vendor's app framework (HAF) file helpers.
package com.huawei.haf.common.os;

import java.io.Closeable;
import java.io.IOException;

public final class FileUtils {
    private FileUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do: the resource is being dropped
            }
        }
    }
}
