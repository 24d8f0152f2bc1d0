/*
 * Supplies a POP3 header-fetch hook. getInstance returns the object that
 * HwExtensionUtils.createObj builds for this class when that object is non-null. Otherwise it
 * returns this base class, whose fetchHeader does nothing.
 */
package com.android.email.mail.store;

import android.content.Context;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.extension.HwExtensionUtils;

import java.io.IOException;

public class HwPop3StoreEx {
    public static HwPop3StoreEx getInstance() {
        HwPop3StoreEx instance = (HwPop3StoreEx) HwExtensionUtils.createObj(HwPop3StoreEx.class);
        return instance != null ? instance : new HwPop3StoreEx();
    }

    public void fetchHeader(Pop3Store.Pop3Folder folder, Pop3Store.Pop3Message msg, Context context,
            Account account, Mailbox folderAccount) throws IOException, MessagingException {
    }
}
