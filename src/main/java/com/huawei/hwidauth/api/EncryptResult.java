package com.huawei.hwidauth.api;

/**
 * Encrypt Result
 *
 */
public class EncryptResult implements Result {
    /**
     * EncryptResult
     *
     * @param status Status
     */
    public EncryptResult(Status status) {
    }

    /**
     * Set EnCode
     *
     * @param encode EnCode
     */
    public void setEnCode(String encode) {
    }
}
