/*
 * Parsed store reply: a return code, where RTNCODE_OK (0) means success, and the delivery country,
 * which is empty when the reply omitted it.
 */
package com.huawei.appgallery.devicekit.api;

public class InvokerResult {
    public static final int RTNCODE_OK = 0;
    private int rtnCode;
    private String deliverCountry;

    @SuppressWarnings("WeakerAccess")
    public InvokerResult(int rtnCode, String deliverCountry) {
        this.rtnCode = rtnCode;
        this.deliverCountry = deliverCountry;
    }

    public int getRtnCode() {
        return rtnCode;
    }

    public String getDeliverCountry() {
        return deliverCountry;
    }
}
