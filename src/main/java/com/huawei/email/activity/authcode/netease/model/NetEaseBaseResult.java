/*
 * Generic result holder with an integer code, a payload of type T and an error string; it has only
 * getters, and nothing in it assigns the fields.
 */
package com.huawei.email.activity.authcode.netease.model;

public class NetEaseBaseResult<T> {

    private int code;
    private T data;
    private String error;

    public String getError() {
        return error;
    }

    public T getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

}
