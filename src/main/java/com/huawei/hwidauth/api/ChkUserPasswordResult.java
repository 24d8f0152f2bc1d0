package com.huawei.hwidauth.api;

/**
 * ChkUserPasswordResult
 *
 */
public class ChkUserPasswordResult implements Result {
    /**
     * ChkUserPasswordResult
     *
     * @param result result
     * @param status status
     */
    public ChkUserPasswordResult(String result, Status status) {
    }
}
