/*
 * When the email date-linkify property is "true", passes the saved conversation's subject to the
 * autolink web view client and closes that client's alert dialog on request. Both methods reach
 * the client through getCustAbstractConversationWebViewClient and cast it to HwCustAutolinkImpl.
 */
package com.android.mail.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.mail.providers.Conversation;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.mail.ui.HwCustAutolinkImpl;

public class HwCustSecureConversationViewFragmentImpl extends HwCustSecureConversationViewFragment {

    private static final String TAG = "HwCustSecureConversationViewFragmentImpl";

    /**
     * Read once when the class loads; when false, both methods do nothing.
     */
    private static final boolean IS_SUPPORT_DATE_LINKIFY = "true".equals(HwUtility.operateSystemPropertiesString(
            "ro.config.email_date_linkify", "false", "get"));

    @SuppressWarnings("deprecation")
    @Override
    public void setSubject(AbstractConversationWebViewClient mWebViewClient, Bundle savedState) {
        // Needs saved state, so a fragment created without a saved bundle never sets a subject
        // here.
        if (IS_SUPPORT_DATE_LINKIFY && mWebViewClient != null && savedState != null) {
            HwCustAutolinkImpl messageWebViewClient = (HwCustAutolinkImpl) mWebViewClient.getCustAbstractConversationWebViewClient();
            if (messageWebViewClient != null) {
                // A missing value or one of another type under the key "conversation" ends the
                // method.
                Parcelable objParcelable = savedState.getParcelable("conversation");
                if (!(objParcelable instanceof Conversation)) {
                    return;
                }
                Conversation conversation = (Conversation) objParcelable;
                // A null or empty subject is not passed on.
                if (!TextUtils.isEmpty(conversation.subject)) {
                    messageWebViewClient.setSubject(conversation.subject);
                }
            }
        }
    }
    @Override
    public void cancelAlertDialog(AbstractConversationWebViewClient mWebViewClient) {
        // Closes the client's dialog only when the feature is on and a custom client exists.
        if (IS_SUPPORT_DATE_LINKIFY && mWebViewClient != null) {
            HwCustAutolinkImpl messageWebViewClient = (HwCustAutolinkImpl) mWebViewClient.getCustAbstractConversationWebViewClient();
            if (messageWebViewClient != null) {
                messageWebViewClient.cancelAlertDialog();
            }
        }
    }
}
