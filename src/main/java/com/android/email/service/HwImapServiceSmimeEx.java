package com.android.email.service;

import android.content.Context;

import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.extension.HwExtensionUtils;

import java.util.ArrayList;

/**
 * This is the base S/MIME hook. It finds no S/MIME messages and loads nothing.
 */
public class HwImapServiceSmimeEx {

    public HwImapServiceSmimeEx() {
    }

    /**
     * Get the singleton of the HwImapServiceSmimeEx.
     * @return the HwImapServiceSmimeEx
     */
    public static HwImapServiceSmimeEx getInstance() {
        HwImapServiceSmimeEx instance = (HwImapServiceSmimeEx) HwExtensionUtils
                .createObj(HwImapServiceSmimeEx.class);
        // When createObj returns null, a new base instance is used, and it finds no S/MIME
        // messages and loads nothing.
        if (instance == null) {
            return new HwImapServiceSmimeEx();
        } else {
            return instance;
        }
    }

    /**
     * Check whether the message is a signed or encrypted message.
     * @param message the message to be checked
     * @return true if the message is a signed or encypted message, otherwise false
     */
    public boolean isSmimeMessage(Message message) {
        return false;
    }

    /**
     * Handle the smime messages.
     * @param context the context
     * @param account the account
     * @param mailbox the mailbox
     * @param folder the folder pointed to mailbox
     * @param messages the signed or encrypted messages
     * @throws MessagingException the exception
     */
    public void loadSmimeMessages(final Context context, final Account account, final Mailbox mailbox, final Folder folder,
             final ArrayList<Message> messages) throws MessagingException {
        // nothing to do, just owning hook
    }
}
