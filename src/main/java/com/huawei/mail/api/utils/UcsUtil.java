/*
 * Wraps the UCS SMS key client. It builds a client either with an analytics URL or with quiet
 * capability objects, returns the device public key (creating the key pair on first use) and
 * unbinds a mail user. Both public paths take the context from AppContextHolder and catch
 * UcsException by logging it. Callers therefore get an empty string or no effect instead of an
 * exception.
 */
package com.huawei.mail.api.utils;

import android.content.Context;

import com.huawei.hms.network.networkkit.api.AppContextHolder;
import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.hms.network.networkkit.api.StringUtil;
import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.kms.outer.impl.QuietKmsHACapabilityImpl;
import com.huawei.wisesecurity.ucs.sms.SmsClient;
import com.huawei.wisesecurity.ucs.sms.SmsManage;
import com.huawei.wisesecurity.ucs.sms.outer.impl.QuietSmsHACapabilityImpl;

public class UcsUtil {

    private static final String TAG = "UcsUtil";

    public static SmsClient getClient(Context context, String haUrl) throws UcsException {
        // Logs only whether the URL is empty, never the URL itself.
        NetworkLogger.logInfo(TAG, "getClient haUrl " + StringUtil.isEmpty(haUrl), true);
        // With no URL, the client gets the quiet KMS and SMS HA capability objects instead of a
        // reporting endpoint.
        if (StringUtil.isEmpty(haUrl)) {
            return SmsManage.getClient(context, new QuietKmsHACapabilityImpl(), new QuietSmsHACapabilityImpl());
        }
        return SmsManage.getClient(context, haUrl);
    }

    public static String getPublicKey() {
        // The empty string is the result on failure, whether from a null context or from any
        // UcsException.
        String result = "";
        Context context = AppContextHolder.getInstance().getContext();
        if (context == null) {
            NetworkLogger.logError(TAG, "get ucs public key failed, context = null", true);
            return result;
        }
        try {
            // An empty URL is passed, so the key-pair client always takes the quiet-capability
            // branch.
            SmsClient client = UcsUtil.getClient(context, "");
            if ( !client.hasKeyPair()) { // 检测是否已经生成过公钥和密钥，否则生成
                client.generateKeyPair();
            }
            result = client.getPublicKey();
        } catch (UcsException ucsException) {
            NetworkLogger.logError(TAG, "get ucs public key failed, exception = " + ucsException.getMessage(), true);
        }
        NetworkLogger.logInfo(TAG, "generate ucs public key result " + StringUtil.isEmpty(result), true);
        return result;
    }

    public static void unBindUser(String userName) {
        Context context = AppContextHolder.getInstance().getContext();
        if (context == null) {
            NetworkLogger.logError(TAG, "unBindUser failed, context = null", true);
            return;
        }
        try {
            // The stored URL is empty if HaUrlUtil.setHaUrl never ran for this user, and then the
            // quiet client is used.
            SmsClient client = UcsUtil.getClient(context, HaUrlUtil.getHaUrl(userName));
            if (client.isUserBound(userName)) {
                // The success log treats binding an empty value as unbinding. Nothing happens when
                // the user is not bound.
                client.bindUser("", userName);
                NetworkLogger.logInfo(TAG, "unbind ucs user success", true);
            }
        } catch (UcsException ucsException) {
            NetworkLogger.logError(TAG, "unbind user failed.exception = " + ucsException.getMessage(), true);
        }
    }
}
