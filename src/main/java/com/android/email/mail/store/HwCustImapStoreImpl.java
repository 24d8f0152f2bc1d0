/*
 * Replaces the default hooks with rules driven by IMAP LIST flags and folder names.
 * needInferMailboxTypeByCust gates them on a system setting and the account's domain.
 * updateMailboxs maps a \Drafts, \Sent, \Trash or \Junk flag to a type, then adds a mailbox of
 * that type through the wrapped store when the account has none. inferMailboxTypeFromNameEx keeps
 * types that are already set.
 */
package com.android.email.mail.store;

import android.content.Context;

import com.android.baseutils.LogUtils;
import com.android.email.LegacyConversions;
import com.android.email.mail.store.imap.ImapResponse;
import com.android.email.mail.store.imap.ImapString;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.HashMap;
import java.util.Locale;

public class HwCustImapStoreImpl extends HwCustImapStore {
    private static final String FLAG_DRAFTS = "\\Drafts";
    private static final String FLAG_JUNK = "\\Junk";
    private static final String FLAG_SENT = "\\Sent";
    private static final String FLAG_TRASH = "\\Trash";
    private static final String TAG = "HwCustImapStoreImpl";
    /**
     * Store given to the constructor; updateMailboxs uses it to open and add new mailboxes.
     */
    private ImapStore imapStoreInstance = null;

    public HwCustImapStoreImpl(ImapStore instance) {
        super(instance);
        this.imapStoreInstance = instance;
    }

    public boolean needInferMailboxTypeByCust(String emailAddress) {
        // This is true only when the setting "fixspecialmaibox" reads exactly "true" and the
        // address ends with one of the listed domain suffixes.
        return "true".equals(HwUtility.settingExGetString(HwUtils.getAppContext(),
                "fixspecialmaibox")) && isSfrAccount(emailAddress);
    }

    public boolean updateMailboxs(Context context, HashMap<String, ImapFolder> mailboxs,
            ImapResponse response, long accountId, String mailboxPath, char pathSeparator,
            boolean computeHierarchyAndSyncKey) {
        LogUtils.debug(TAG,
                "ImapFolderFetch->response: " + response.getListOrEmpty(1) + " folder name : "
                        + mailboxPath + " in accId#" + accountId);
        // Index 1 of the LIST response holds the folder's flags. A value of -1 means none of the
        // four special flags is present.
        int type = getMailboxType(response);
        if (type > -1) {
            long mailboxId = Mailbox.findMailboxOfType(context, accountId, type);
            LogUtils.debug(TAG,
                    "ImapFolderFetchfolder name : " + mailboxPath + " Id:" + String.valueOf(
                            mailboxId) + " : type :" + String.valueOf(type));
            // The method returns true only when it adds a mailbox to mailboxs. If the folder has
            // no special flag, or the account already has a mailbox of this type, the map is left
            // unchanged and it returns false.
            if (mailboxId == -1) {
                LogUtils.debug(TAG, "ImapFolderFetchnever saved , save it");
                Mailbox mailbox = Mailbox.getMailboxForPath(context, accountId, mailboxPath);
                mailbox.mType = type;
                mailboxs.put(mailboxPath, this.imapStoreInstance.openAddMailbox(context, accountId,
                        mailboxPath, pathSeparator, computeHierarchyAndSyncKey, mailbox));
                return true;
            }
            LogUtils.debug(TAG, "ImapFolderFetchmailboxId not NO_MAILBOX, return false");
            return false;
        }
        return false;
    }

    private int getMailboxType(ImapResponse response) {
        int count = response.getListOrEmpty(1).size();
        // The first flag in list order that matches wins; for example, flags (\HasNoChildren
        // \Sent) give 5.
        for (int i = 0; i < count; i++) {
            ImapString oneFlag = response.getListOrEmpty(1).getStringOrEmpty(i);
            if (oneFlag.is(FLAG_DRAFTS)) {
                return 3;
            }
            if (oneFlag.is(FLAG_SENT)) {
                return 5;
            }
            if (oneFlag.is(FLAG_TRASH)) {
                return 6;
            }
            if (oneFlag.is(FLAG_JUNK)) {
                return 7;
            }
        }
        return -1;
    }

    public int inferMailboxTypeFromNameEx(Context context, Mailbox mailbox, String name) {
        // A type above 1 is kept, such as 5 set by updateMailboxs. Otherwise, a name-inferred type
        // from 3 to 6 becomes 1, and any other inferred value, such as 7, is returned unchanged.
        if (mailbox.mType > 1) {
            return mailbox.mType;
        }
        int type = LegacyConversions.inferMailboxTypeFromName(context, name);
        if (type < 3 || type > 6) {
            return type;
        }
        return 1;
    }

    private boolean isSfrAccount(String emailAddress) {
        // Lowercasing with a fixed locale keeps the suffix match independent of the device
        // language.
        emailAddress = emailAddress.toLowerCase(Locale.ENGLISH);
        String[] containRule = new String[]{"sfr.fr", "neuf.fr", "club-internet.fr", "cegetel.net"};
        int length = containRule.length;
        for (int i = 0; i < length; i++) {
            if (emailAddress.endsWith(containRule[i])) {
                return true;
            }
        }
        return false;
    }
}
