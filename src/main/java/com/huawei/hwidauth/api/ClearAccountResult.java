package com.huawei.hwidauth.api;

/**
 * ClearAccountResult
 *
 */
public class ClearAccountResult implements Result {
    private Status status;

    public ClearAccountResult(Status status) {
        this.status = status;
    }

    /**
     * Get Status
     * @return Status
     */
    public Status getStatus() {
        return this.status;
    }

    /**
     * Check if status is success
     *
     * @return whether the status is success
     */
    public boolean isSuccess() {
        // Relies on the status given to the constructor being non-null.
        return this.status.isSuccess();
    }
}
