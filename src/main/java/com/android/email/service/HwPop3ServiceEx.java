/*
 * Supplies the POP3 S/MIME extension hooks with default behaviour: getInstance returns an
 * extension-created object when one is available, otherwise this base class, whose hooks report no
 * partial flag and fetch nothing.
 */
package com.android.email.service;

import com.android.email.mail.store.Pop3Store;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.extension.HwExtensionUtils;

import java.io.IOException;

public class HwPop3ServiceEx {
    /**
     * Falls back to a plain base instance when HwExtensionUtils.createObj returns null, so callers
     * never receive null.
     */
    public static HwPop3ServiceEx getInstance() {
        HwPop3ServiceEx hwPop3ServiceEx = (HwPop3ServiceEx) HwExtensionUtils.createObj(HwPop3ServiceEx.class);
        if (hwPop3ServiceEx == null) {
            return new HwPop3ServiceEx();
        }
        return hwPop3ServiceEx;
    }

    public boolean isSetPartialFlag(Pop3Store.Pop3Message msg) throws MessagingException {
        return false;
    }

    public void fecthMessageHeader(Pop3Store.Pop3Folder folder, Pop3Store.Pop3Message pop3MessageForHeader, Mailbox mDeletedMailbox) throws IOException, MessagingException {
    }
}
