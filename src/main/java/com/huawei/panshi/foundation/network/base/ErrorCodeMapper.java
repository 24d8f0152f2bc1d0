package com.huawei.panshi.foundation.network.base;

import android.os.Bundle;

/**
 * Picks the code a failed request reports: the request's own error code when it set one, else the
 * service's result code from the bundle.
 */
final class ErrorCodeMapper {
    private ErrorCodeMapper() {
    }

    static int mapErrorCode(Bundle bundle, int errorCode) {
        if (errorCode > 0 || bundle == null) {
            return errorCode;
        }
        return bundle.getInt("retCode", errorCode);
    }
}
