/*
 * Supplies the default, do-nothing behaviour for the secure conversation fragment's extension
 * hooks: each void method is empty and each boolean method returns false.
 */
package com.android.mail.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.mail.browse.ConversationMessage;
import com.android.mail.providers.Conversation;
import com.huawei.extension.HwExtensionUtils;

public class HwSecureConversationViewFragmentEx {
    public HwSecureConversationViewFragmentEx() {}

    /**
     * HwExtensionUtils.createObj is asked for an object of this class, and a plain instance with
     * the empty defaults is used when it returns null; the call is synchronized, and because a new
     * lookup runs on each call, callers may get separate instances.
     */
    public static synchronized HwSecureConversationViewFragmentEx getInstance() {
        HwSecureConversationViewFragmentEx instance = (HwSecureConversationViewFragmentEx) HwExtensionUtils
                .createObj(HwSecureConversationViewFragmentEx.class);
        if (instance == null) {
            instance = new HwSecureConversationViewFragmentEx();
        }
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data,Activity activity,
            Conversation conversation) {

    }

    public void setController(SecureConversationViewController controller) {

    }

    public void onDestroy(Context context) {

    }

    /**
     * Returning false reports that no loading status was shown.
     */
    public boolean showLoadingStatus(Context context,
            SecureConversationViewController controller) {
        return false;
    }

    public void saveSecurity(ConversationMessage message) {

    }

    public void shouldHideWebView(ConversationMessage message) {

    }

    /**
     * Returning false reports that the click was not handled here.
     */
    public boolean smimeHandleClick(Activity activity) {
        return false;
    }

    public void reLoadEncryptedMessage(Activity activity, Conversation conversation) {

    }

    /**
     * Returning false reports that the message is not locally trusted.
     */
    public boolean isLocalTrust() {
        return false;
    }

    public void cancelTask() {

    }

    public void setUserVisible(boolean isVisibleToUser) {

    }

    public void doCheckMenuEvent(SecureConversationViewController controller) {

    }

    public void updateMessage(Activity activity, ConversationMessage message) {

    }
}
