/*
 * Overrides both POP3 hooks so that each acts only while S/MIME is enabled: one flags large
 * opaque-signed or enveloped messages, the other fetches a message header through the folder.
 */
package com.android.email.service;

import com.android.email.mail.store.Pop3Store;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.security.SmimeUtilities;

import java.io.IOException;

public class HwPop3ServiceExImpl extends HwPop3ServiceEx {
    @Override // com.android.email.service.HwPop3ServiceEx
    public boolean isSetPartialFlag(Pop3Store.Pop3Message msg) throws MessagingException {
        // Example: a 25600-byte message returns false however it is encoded, while a 25601-byte
        // enveloped message returns true once S/MIME is enabled.
        if (msg == null || msg.getSize() <= 25600 || !SmimeUtilities.isSmimeEnabled()) {
            return false;
        }
        if (SmimeUtilities.isOpaqueSigned(msg) || SmimeUtilities.isEnvelopedData(msg)) {
            return true;
        }
        return false;
    }

    @Override // com.android.email.service.HwPop3ServiceEx
    public void fecthMessageHeader(Pop3Store.Pop3Folder pop3Folder, Pop3Store.Pop3Message pop3MessageForHeader, Mailbox mDeletedMailbox) throws IOException, MessagingException {
        // A null folder is skipped without raising anything.
        if (SmimeUtilities.isSmimeEnabled() && pop3Folder != null) {
            pop3Folder.fetchHeader(pop3MessageForHeader, mDeletedMailbox);
        }
    }
}
