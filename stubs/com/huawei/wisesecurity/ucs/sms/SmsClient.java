// Stands in for the vendor's security SDK (UCS SMS): the sign-in key client interface.
package com.huawei.wisesecurity.ucs.sms;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;

public interface SmsClient {
    void bindUser(String userinfo) throws UcsException;

    void bindUser(String userinfo, String subAppId) throws UcsException;

    void deleteKeyPair() throws UcsException;

    void generateKeyPair() throws UcsException;

    String generateLoginRequest() throws UcsException;

    String generateLoginRequest(long timestamp) throws UcsException;

    String generateLoginRequest(long timestamp, String subAppId) throws UcsException;

    String generateLoginRequest(String subAppId) throws UcsException;

    String getPublicKey() throws UcsException;

    boolean hasKeyPair();

    boolean isUserBound();

    boolean isUserBound(String subAppId);
}
