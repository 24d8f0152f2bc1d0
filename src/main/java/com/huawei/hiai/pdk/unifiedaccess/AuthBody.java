/*
 * Builds the authentication JSON body from the ak and sk values; with values a and b, toString
 * yields {"ak":"a","sk":"b"}.
 */
package com.huawei.hiai.pdk.unifiedaccess;

/**
 * This is AuthenticationBody Class.
 *
 */
public class AuthBody {
    private String mAkName;

    private String mSkName;

    private String mAkValue;

    private String mSkValue;

    public AuthBody() {
        mAkName = "ak";
        mSkName = "sk";
    }

    @Override
    public String toString() {
        return "{" + "\"" + this.mAkName + "\":\"" + this.mAkValue + "\"," + "\"" + this.mSkName + "\":\"" + this.mSkValue + "\"}";
    }
}
