/*
 * Default IMAP mailbox hooks that change nothing. The store argument is ignored, updateMailboxs
 * always returns false and needInferMailboxTypeByCust always returns false. Type inference falls
 * back to the folder name alone.
 */
package com.android.email.mail.store;

import android.content.Context;

import com.android.email.LegacyConversions;
import com.android.email.mail.store.imap.ImapResponse;
import com.android.emailcommon.provider.Mailbox;

import java.util.HashMap;

public class HwCustImapStore {
    public HwCustImapStore(ImapStore store) {
    }

    public boolean updateMailboxs(Context context, HashMap<String, ImapFolder> mailboxs,
            ImapResponse response, long accountId, String mailboxPath, char pathSeparator,
            boolean computeHierarchyAndSyncKey) {
        return false;
    }

    /**
     * The mailbox argument is unused here; only the name decides the type.
     */
    public int inferMailboxTypeFromNameEx(Context context, Mailbox mailbox, String name) {
        return LegacyConversions.inferMailboxTypeFromName(context, name);
    }

    public boolean needInferMailboxTypeByCust(String emailAddress) {
        return false;
    }
}
