// Stands in for the vendor's security SDK (UCS KMS): a generator of one key type in the Android key store.
package com.huawei.wisesecurity.ucs_kms;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;

public interface KeyGenStrategy {
    void generate(String alias, int keySize) throws UcsException;
}
