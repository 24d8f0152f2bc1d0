/*
 * When S/MIME is enabled, fetching a POP3 header also fetches the message body and copies the
 * message into the provider.
 */
package com.android.email.mail.store;

import android.content.Context;

import com.android.email.provider.Utilities;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.security.SmimeUtilities;

import java.io.IOException;

public class HwPop3StoreExImpl extends HwPop3StoreEx {
    public void fetchHeader(Pop3Store.Pop3Folder folder, Pop3Store.Pop3Message msg, Context context,
            Account account, Mailbox folderAccount) throws IOException, MessagingException {
        if (msg != null) {
            // The call does nothing when the message or folder is null or S/MIME is disabled.
            // Otherwise the body is fetched first and the copy runs after it.
            if (folder != null && SmimeUtilities.isSmimeEnabled()) {
                folder.fetchBody(msg, 0, null);
                Utilities.copyOneMessageToProvider(context, msg, account, folderAccount, 5);
            }
        }
    }
}
