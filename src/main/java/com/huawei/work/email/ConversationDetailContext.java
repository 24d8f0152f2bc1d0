/*
 * Holds the account, folder and conversation that one conversation view needs, and converts them
 * to and from a Bundle. toBundle and forBundle use the same three keys, so a round trip restores
 * all three values. A value that is missing from the bundle comes back as null.
 */
package com.huawei.work.email;

import android.os.Bundle;

import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;

public class ConversationDetailContext {
    private Conversation mConversation;

    private Folder mFolder;

    private Account mAccount;

    public ConversationDetailContext(Account account, Conversation conversation, Folder folder) {
        mAccount = account;
        mConversation = conversation;
        mFolder = folder;
    }

    /**
     * A null bundle yields null rather than an empty context, so callers must check the result.
     */
    public static ConversationDetailContext forBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        Account account = (Account) bundle.getParcelable("account");
        Folder folder = (Folder) bundle.getParcelable("folder");
        Conversation conversation = (Conversation) bundle.getParcelable("conversation");
        ConversationDetailContext conversationDetailContext = new ConversationDetailContext(account,
                conversation, folder);

        return conversationDetailContext;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        bundle.putParcelable("account", mAccount);
        bundle.putParcelable("conversation", mConversation);
        bundle.putParcelable("folder", mFolder);
        return bundle;
    }

    public Account getAccount() {
        return mAccount;
    }

    public Folder getFolder() {
        return mFolder;
    }

    public Conversation getConversation() {
        return mConversation;
    }
}
