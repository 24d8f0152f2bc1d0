// Stands in for the vendor's security SDK (UCS KMS): the base of its request contexts.
package com.huawei.wisesecurity.ucs.kms.request;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;

public abstract class BaseRequest {
    public abstract void checkParam() throws UcsException;
}
