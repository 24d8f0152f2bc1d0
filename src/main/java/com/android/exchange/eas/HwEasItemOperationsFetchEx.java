/*
 * Supplies a default, do-nothing hook for ItemOperations fetch requests, which an object from
 * HwExtensionUtils can replace.
 */
package com.android.exchange.eas;

import com.android.exchange.adapter.Serializer;
import com.huawei.extension.HwExtensionUtils;

import java.io.IOException;

public class HwEasItemOperationsFetchEx {
    public static HwEasItemOperationsFetchEx getInstance() {
        HwEasItemOperationsFetchEx instance =
                (HwEasItemOperationsFetchEx)HwExtensionUtils.createObj(HwEasItemOperationsFetchEx.class);
        // When the extension factory yields nothing, this base class is used, so setEntry adds no
        // entries.
        if (instance == null) {
            instance = new HwEasItemOperationsFetchEx();
        }
        return instance;
    }

    public boolean setEntry(Serializer s, boolean isRetry) throws IOException {
        return false;
    }
}
