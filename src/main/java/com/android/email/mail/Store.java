/*
 * Creates the incoming-mail store for an account and caches it by a settings key. getInstance
 * builds the key from the account id and the receive settings, and reuses a cached store only for
 * a saved account. Otherwise it picks ImapStore, Pop3Store or ServiceStore from the protocol. The
 * base class supplies defaults: no folders, no autodiscover, copying to Sent, and out-of-office
 * calls that do nothing.
 */
package com.android.email.mail;

import android.content.Context;
import android.os.Bundle;

import com.android.email.mail.store.ImapStore;
import com.android.email.mail.store.Pop3Store;
import com.android.email.mail.store.ServiceStore;
import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

import java.util.HashMap;

/**
 * The incoming side of an account: IMAP, POP3 or a bound service (EAS). Saved accounts share one
 * store per set of server settings.
 */
public abstract class Store {
    /**
     * Shared across all callers and touched only inside getInstance, which is static synchronized,
     * so access to it is serialized.
     */
    private static final HashMap<String, Store> sStores = new HashMap<>();

    protected Context mContext;
    protected Account mAccount;

    protected Store(Context context, Account account) {
        mContext = context;
        mAccount = account;
    }

    /** The store for the account's incoming settings. */
    public static synchronized Store getInstance(Account account, Context context)
            throws MessagingException {
        if (account == null || context == null) {
            throw new MessagingException("context or account is null!");
        }
        HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
        if (hostAuth == null || hostAuth.mProtocol == null) {
            throw new MessagingException("No incoming server settings");
        }
        // A change to the protocol, address, port, flags, login or password makes a new key, so
        // edited settings get a fresh store; for example, "5|imap|<address>|993|…" for account 5.
        // The password enters only as its hash code, or 0 when it is null.
        String key = account.mId + "|" + hostAuth.mProtocol + "|" + hostAuth.mAddress + "|"
                + hostAuth.mPort + "|" + hostAuth.mFlags + "|" + hostAuth.mLogin + "|"
                + (hostAuth.mPassword == null ? 0 : hostAuth.mPassword.hashCode());
        // An unsaved account never reads from the cache or adds to it, so it gets a new store on
        // each call.
        Store store = account.isSaved() ? sStores.get(key) : null;
        if (store == null) {
            // The application context is kept in the store because a cached store outlives this
            // call. The passed context is used only when there is no application context.
            Context appContext = context.getApplicationContext() == null ? context
                    : context.getApplicationContext();
            if ("imap".equalsIgnoreCase(hostAuth.mProtocol)) {
                store = new ImapStore(appContext, account);
            } else if ("pop3".equalsIgnoreCase(hostAuth.mProtocol)) {
                store = new Pop3Store(appContext, account);
            } else {
                // Any protocol other than imap or pop3, for example eas, goes to a ServiceStore.
                store = new ServiceStore(appContext, account);
            }
            if (account.isSaved()) {
                sStores.put(key, store);
            }
        }
        return store;
    }

    public abstract Folder getFolder(String name) throws MessagingException;

    /** Reads the server's folder list, saving new ones locally. */
    public Folder[] updateFolders() throws MessagingException {
        return new Folder[0];
    }

    /**
     * Tries the settings; the bundle holds validate_result_code (MessagingException.NO_ERROR on
     * success) and may hold validate_error_message.
     */
    public abstract Bundle checkSettings() throws MessagingException;

    public Bundle autoDiscover(Context context, String emailAddress, String login, String password)
            throws MessagingException {
        return null;
    }

    /** Whether a sent message must also be appended to the server's Sent folder. */
    public boolean requireCopyMessageToSentFolder() {
        return true;
    }

    public void closeConnections() {
    }

    /**
     * Out-of-office defaults: a null bundle and a result of 0, for stores without that feature.
     */
    public Bundle exGetOOF(long accountId, int bodyType) throws MessagingException {
        return null;
    }

    public int exSetOOF(long accountId, ExchangeContent.OofSettings oofSettings)
            throws MessagingException {
        return 0;
    }

    public int exSetOOFExWithBundle(long accountId, Bundle oofBundle) throws MessagingException {
        return 0;
    }
}
