/*
 * Supplies the S/MIME hooks for the compose screen. getInstance returns the
 * HwExtensionUtils.createObj result, or a plain instance when that is null. In this class every
 * method is a no-op: setup and setters store nothing, and the check methods return false. As a
 * result, compose sees no S/MIME changes and no warnings.
 */
package com.huawei.email.activity;

import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.extension.HwExtensionUtils;
import com.huawei.mail.chips.EmailChipsContainer;

import java.util.ArrayList;

public class HwMessageComposeSmimeEx {
    public static HwMessageComposeSmimeEx getInstance() {
        HwMessageComposeSmimeEx instance = (HwMessageComposeSmimeEx) HwExtensionUtils.createObj(HwMessageComposeSmimeEx.class);
        if (instance == null) {
            return new HwMessageComposeSmimeEx();
        } else {
            return instance;
        }
    }

    public void init(Context context, EmailChipsContainer toView, EmailChipsContainer ccView, EmailChipsContainer bccView) {
    }
    /**
     * Returns false, so this class never reports S/MIME changes on the message.
     */
    public boolean isDirty(EmailContent.Message message) {
        return false;
    }

    public void setGalCallback() {
    }

    public void setAccount(Account account) {
    }

    public void setMessageContent(Context context, EmailContent.Message message) {
    }

    public void setMessageSecurity(EmailContent.Message message) {
    }

    public void setAddresses(EmailContent.Message message) {
    }

    public void setSecurityState(EmailContent.Message message) {
    }

    public void setIsNeedRemoveReciver(boolean isNeedRemoveReciver) {
    }

    /**
     * Returns false, meaning no warning dialog is shown and compose is not held back by it.
     */
    public boolean showSmimeWarningDialog(MessageCompose messageCompose) {
        return false;
    }

    /**
     * Leaves the message and both attachment lists untouched.
     */
    public void rmInlineAttachment(EmailContent.Message message, ArrayList<EmailContent.Attachment> totalAttachment, ArrayList<EmailContent.Attachment> inlineAttachment) {
    }

    /**
     * No S/MIME fragment is added, whatever the account or attachment-copy flag.
     */
    public void setSmimeFragmentIfNeccessary(MessageCompose messageCompose, Account account, boolean isAttatchmentCopy) {
    }
}
