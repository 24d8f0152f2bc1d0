/*
 * Keeps an in-memory index of accounts, keyed by account id, where each account holds its own
 * sparse array of mailbox entries keyed by mailbox id. Every public read and write of the index
 * locks on this instance, so callers on different threads see consistent contents. putAccountCache
 * installs an account together with its mailbox array, and putMailboxCache can only add to an
 * account that is already present. Lookups by mailbox id scan the accounts in key order. The
 * static constructMailboxCache builds an entry from a Mailbox, choosing its message Uri by whether
 * the protocol's service syncs changes.
 */
package com.android.email.provider;

import android.content.Context;
import android.net.Uri;
import android.util.LongSparseArray;

import com.android.baseutils.LogUtils;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.emailcommon.providers.AccountCache;
import com.huawei.emailcommon.providers.MailboxCache;

import java.util.ArrayList;
import java.util.List;

public class CacheArray {
    /**
     * Each value owns the mailbox array that the mailbox methods below read and change; emptying
     * those arrays leaves the account entries in place.
     */
    private LongSparseArray<AccountCache> mAccountCacheArray = new LongSparseArray<>();

    static final String[] MAILBOX_CACHE_PROJECTION = {
            "_id", "displayName", "serverId",
            "accountKey", "type", "visibility",
            "sortOrder" };

    /**
     * Mailbox arrays are emptied first and the account entries dropped after, all under one lock,
     * so no reader sees a partly cleared state.
     */
    public void clear() {
        LogUtils.debug("CacheMap", "clear all");
        synchronized (this) {
            clearMailboxInterval();
            mAccountCacheArray.clear();
        }
    }

    /**
     * A non-numeric id is only logged, and an id with no entry leaves the cache unchanged; for
     * example "12" removes account 12, while "abc" just logs a warning.
     */
    public void removeAccount(String accountIdStr) {
        LogUtils.debug("CacheMap", "removeAccount");
        try {
            long accountId = Long.parseLong(accountIdStr);
            synchronized (this) {
                mAccountCacheArray.remove(accountId);
            }
        } catch (NumberFormatException NFE) {
            LogUtils.warn("CacheMap", "removeAccount->accountIdStr = " + accountIdStr, NFE);
        }
    }

    public void clearMailbox() {
        LogUtils.debug("CacheMap", "clearMailbox");
        synchronized (this) {
            clearMailboxInterval();
        }
    }

    /**
     * The caller must already hold the lock on this instance; only mailbox entries are removed,
     * and the accounts themselves stay cached.
     */
    private void clearMailboxInterval() {
        int length = mAccountCacheArray.size();
        for (int i = 0; i < length; ++i) {
            AccountCache accountCache = mAccountCacheArray.valueAt(i);
            accountCache.mMailboxCacheArray.clear();
        }
    }

    /**
     * Returns a new list, so callers can iterate it after the lock is released; ids come out in
     * ascending order because LongSparseArray keeps its keys sorted.
     */
    public List<Long> getAllAccountIds() {
        List<Long> allAccountIds = new ArrayList<Long>();
        synchronized (this) {
            int length = mAccountCacheArray.size();
            for (int i = 0; i < length; ++i) {
                allAccountIds.add(mAccountCacheArray.keyAt(i));
            }
        }
        return allAccountIds;
    }

    /**
     * Accounts are scanned in key order, and the id is deleted only from the first account whose
     * array holds it; ids that are unparsable or not found change nothing.
     */
    public void removeMailbox(String mailboxIdStr) {
        LogUtils.debug("CacheMap", "removeMailbox mailboxIdStr = " + mailboxIdStr);
        try {
            long mailboxId = Long.parseLong(mailboxIdStr);
            synchronized (this) {
                int length = mAccountCacheArray.size();
                for (int i = 0; i < length; ++i) {
                    AccountCache accountCache = mAccountCacheArray.valueAt(i);
                    MailboxCache mailboxCache = accountCache.mMailboxCacheArray.get(mailboxId);
                    if (mailboxCache != null) {
                        accountCache.mMailboxCacheArray.delete(mailboxId);
                        break;
                    }
                }
            }
        } catch (NumberFormatException NFE) {
            LogUtils.warn("CacheMap", "removeMailbox->mailboxIdStr = " + mailboxIdStr, NFE);
        }
    }

    /**
     * The entry is built outside the lock; an existing entry with the same account id is replaced,
     * and the caller's array object itself is stored, so later changes to it through either
     * reference are shared.
     */
    public void putAccountCache(final long accountId, String emailAddress, int port,
            String protocol, LongSparseArray<MailboxCache> mailboxCacheArray) {
        AccountCache accountCache =
                new AccountCache(accountId, emailAddress, port, protocol);
        synchronized (this) {
            accountCache.mMailboxCacheArray = mailboxCacheArray;
            mAccountCacheArray.put(accountId, accountCache);
            LogUtils.debug("CacheMap", "putAccountCache->put accountId:" + accountId);
        }
    }

    /**
     * Returns the live cached object, not a copy, or null when the account is not cached.
     */
    public AccountCache getAccountCache(final long accountId) {
        AccountCache accountCache;
        synchronized (this) {
            accountCache = mAccountCacheArray.get(accountId);
        }
        return accountCache;
    }

    /**
     * Collects mId from each entry in mailbox-key order; an unknown account gives an empty list,
     * not null.
     */
    public List<Long> getMailboxIds(long accountId) {
        List<Long> mailboxIdList = new ArrayList<Long>();
        synchronized (this) {
            AccountCache accountCache = mAccountCacheArray.get(accountId);
            if (accountCache != null) {
                int length = accountCache.mMailboxCacheArray.size();
                for (int i = 0; i < length; ++i) {
                    MailboxCache mailbox = accountCache.mMailboxCacheArray.valueAt(i);
                    mailboxIdList.add(mailbox.mId);
                }
            }
        }
        return mailboxIdList;
    }

    /**
     * Java monitors are reentrant, so the nested locking calls below do not deadlock; an account
     * without an inbox entry is skipped, so the list can be shorter than the number of accounts.
     */
    public List<Long> getAllInboxMailboxIds() {
        List<Long> mailboxIdList = new ArrayList<Long>();
        synchronized (this) {
            List<Long> allAccountIds = getAllAccountIds();
            for (Long accountId : allAccountIds) {
                MailboxCache mailbox = getMailboxCache(accountId, Mailbox.TYPE_INBOX);
                if (mailbox == null) {
                    LogUtils.warn("CacheMap",
                            "getAllInboxMailboxIds->CacheArray.getMailboxCache is null");
                    continue;
                }
                mailboxIdList.add(mailbox.mId);
            }
        }
        return mailboxIdList;
    }

    /**
     * A linear scan that returns the first entry of the given type; it returns null when the
     * account is not cached or no entry matches.
     */
    public MailboxCache getMailboxCache(long accountId, int type) {
        synchronized (this) {
            AccountCache accountCache = mAccountCacheArray.get(accountId);
            if (accountCache != null) {
                int length = accountCache.mMailboxCacheArray.size();
                for (int i = 0; i < length; ++i) {
                    MailboxCache mailbox = accountCache.mMailboxCacheArray.valueAt(i);
                    if (mailbox.mType == type) {
                        LogUtils.debug("CacheMap", "getMailboxCache(accountId,type)->success:");
                        return mailbox;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Accounts are checked in key order and the first match wins; null means that no cached
     * account holds the id.
     */
    public MailboxCache getMailboxCache(long mailboxId) {
        synchronized (this) {
            MailboxCache mailbox = null;
            int length = mAccountCacheArray.size();
            for (int i = 0; i < length; ++i) {
                AccountCache accountCache = mAccountCacheArray.valueAt(i);
                mailbox = accountCache.mMailboxCacheArray.get(mailboxId);
                if (mailbox != null) {
                    break;
                }
            }
            return mailbox;
        }
    }

    /**
     * Nothing is stored when the account is not cached, and an entry with the same mId replaces
     * the old one.
     */
    public void putMailboxCache(final long accountId, MailboxCache mailbox) {
        LogUtils.debug("CacheMap", "putMailboxCache->start");
        synchronized (this) {
            AccountCache accountCache = mAccountCacheArray.get(accountId);
            if (accountCache != null) {
                accountCache.mMailboxCacheArray.put(mailbox.mId, mailbox);
                LogUtils.debug("CacheMap", "putMailboxCache->end");
            }
        }
    }

    public static MailboxCache constructMailboxCache(Context context,
            String protocol, Mailbox mailbox) {
        // For example, a drafts mailbox always gets MESSAGE_CONTENT_URI, while an inbox gets
        // SYNCED_CONTENT_URI only when its protocol's service info has syncChanges set.
        final Uri messageContentUri = uploadsToServer(context, mailbox.mType, protocol) ?
                EmailContent.Message.SYNCED_CONTENT_URI : EmailContent.Message.MESSAGE_CONTENT_URI;
        return new MailboxCache(mailbox.mId, mailbox.mAccountKey, mailbox.mType,
                mailbox.mDisplayName, mailbox.mServerId, messageContentUri, mailbox.mVisible,
                mailbox.mSortOrder);
    }

    /**
     * Drafts, outbox and search mailboxes never count as uploading; for any other type the result
     * is false when the protocol has no service info.
     */
    private static boolean uploadsToServer(Context context, int mailboxType, String protocol) {
        if (mailboxType == Mailbox.TYPE_DRAFTS || mailboxType == Mailbox.TYPE_OUTBOX
                || mailboxType == Mailbox.TYPE_SEARCH) {
            return false;
        }
        EmailServiceUtils.EmailServiceInfo serviceInfo =
                EmailServiceUtils.getServiceInfo(context, protocol);
        return serviceInfo != null && serviceInfo.syncChanges;
    }
}
