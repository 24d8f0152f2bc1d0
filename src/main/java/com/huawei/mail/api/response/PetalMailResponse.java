/*
 * Base holding the result code and message shared by every response type. Subclasses assign the
 * protected fields directly.
 */
package com.huawei.mail.api.response;

/**
 * 接口返回参数父类。
 */
public class PetalMailResponse {
    // 错误码。
    protected int retCode;

    // 错误描述。
    protected String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getRetCode() {
        return retCode;
    }

    public void setErrorMsg(String errorMsg) {
        // Null is stored as an empty string. Subclass constructors and Builder(int, String) assign
        // the field directly, so errorMsg can still be null.
        this.errorMsg = errorMsg == null ? "" : errorMsg;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    @Override
    public String toString() {
        return "PetalMailResponse{" + "retCode=" + retCode + ", errorMsg='" + errorMsg + '\'' + '}';
    }
}
