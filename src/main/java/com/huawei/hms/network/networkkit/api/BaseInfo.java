/*
 * Holds an integer code; setSummary, setDetail and setExtra accept a string but keep nothing.
 */
package com.huawei.hms.network.networkkit.api;

public class BaseInfo {
    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setSummary(String s) {
    }

    public void setDetail(String s) {
    }

    public void setExtra(String s) {
    }
}
