/*
 * Holds the Content-Disposition and content type of a form-data part named metadata carrying JSON,
 * and joins them with the body text in toString.
 */
package com.huawei.hiai.pdk.unifiedaccess;

public class AccessBody {
    private String mContentDisposition;

    private String mBody;

    private String mContentType;

    public AccessBody() {
        mContentDisposition = "form-data; name=\"metadata\"";
        mContentType = "application/json; charset=UTF-8";
    }

    @Override
    public String toString() {
        return "Content-Disposition" + mContentDisposition + "content-type" + mContentType + mBody;
    }
}
