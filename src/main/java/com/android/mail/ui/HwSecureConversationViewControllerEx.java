/*
 * getInstance asks HwExtensionUtils.createObj for a controller extension, falls back to a new
 * plain instance, and passes the callbacks to it before returning. The base methods return neutral
 * values: renderBody reports true, both view getters return null, and the rest ignore their
 * arguments. Callers using this base object therefore get null views and must cope with them.
 */
package com.android.mail.ui;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mail.browse.ConversationMessage;
import com.android.mail.browse.MessageHeaderView;
import com.huawei.extension.HwExtensionUtils;

/**
 * Extension point for the secure conversation view controller; falls back to
 * this no-op implementation when no extension is available.
 */
public class HwSecureConversationViewControllerEx {

    /**
     * Synchronized static factory; the fallback is a new object on each call, and setCallback is
     * always applied before return.
     */
    public static synchronized HwSecureConversationViewControllerEx getInstance(
        SecureConversationViewControllerCallbacks secureConversationViewControllerCallbacks) {
        HwSecureConversationViewControllerEx ctrl = (HwSecureConversationViewControllerEx) HwExtensionUtils
            .createObj(HwSecureConversationViewControllerEx.class);
        if (ctrl == null) {
            ctrl = new HwSecureConversationViewControllerEx();
        }
        ctrl.setCallback(secureConversationViewControllerCallbacks);
        return ctrl;
    }

    public HwSecureConversationViewControllerEx() {
    }

    public void onCreateView(View rootView) {
    }

    public void checkCertEvent() {
    }

    /**
     * Returns true without rendering anything.
     */
    public boolean renderBody(Context context, SecureConversationViewController viewController,
        ConversationMessage msg, long accountId) {
        return true;
    }

    public void renderMessage(Context context, ConversationMessage msg, MessageHeaderView headerView, 
        ConversationViewProgressController conversationViewProgressController, long accountId) {
    }

    public void updateCertMenuItem(Menu menu) {
    }

    /**
     * Returns null whatever the flag is.
     */
    public LinearLayout getLinearLayout(boolean flag) {
        return null;
    }

    public TextView getDisplayEmailTypeView() {
        return null;
    }

    /**
     * The base implementation keeps no reference to the callbacks.
     */
    public void setCallback(SecureConversationViewControllerCallbacks secureConversationViewControllerCallbacks) {
        
    }

    public void changeSyncNotComViewVisible(boolean isExchange) {
        
    }
}
