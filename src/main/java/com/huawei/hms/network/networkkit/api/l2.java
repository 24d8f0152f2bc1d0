package com.huawei.hms.network.networkkit.api;

/**
 * Checks whether a mail address can be taken (CheckEmailAddressRequest).
 */
public class l2 extends CheckEmailAddressRequest {
    public l2(String transId, long userId, String mailAddress, String deviceId, String userType) {
        super(transId, userId, mailAddress, deviceId, userType);
    }
}
