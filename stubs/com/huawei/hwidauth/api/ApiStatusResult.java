// Stands in for the vendor's ID sign-in SDK: a failed sign-in, with its status code and message.
package com.huawei.hwidauth.api;

public class ApiStatusResult extends Exception {
    private final int statusCode;

    public ApiStatusResult(int statusCode, String statusMessage) {
        super(statusMessage);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return getMessage();
    }
}
