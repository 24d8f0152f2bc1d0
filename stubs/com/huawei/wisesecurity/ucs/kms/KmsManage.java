// Stands in for the vendor's security SDK (UCS KMS) entry point: builds the key-management client.
package com.huawei.wisesecurity.ucs.kms;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.kms.request.KmsClientCtx;
import com.huawei.wisesecurity.ucs_kms.KmsClientImpl;

public final class KmsManage {
    private KmsManage() {
    }

    public static KmsManageClient getClient(KmsClientCtx clientCtx) throws UcsException {
        return new KmsClientImpl(clientCtx);
    }
}
