/*
 * Holds values fixed at construction for one account, plus an initially empty map from long keys
 * to MailboxCache entries that other code fills.
 */
package com.huawei.emailcommon.providers;

import android.util.LongSparseArray;

public class AccountCache {
    public final int mCapabilities;
    public final String mEmailAddress;
    public final String mProtocol;
    /**
     * Left non-final and mutable, so callers may add entries or replace the whole array.
     */
    public LongSparseArray<MailboxCache> mMailboxCacheArray = new LongSparseArray<>();

    public AccountCache(long id, String protocol, int capabilities, String eMailAddress) {
        this.mProtocol = protocol;
        this.mCapabilities = capabilities;
        this.mEmailAddress = eMailAddress;
    }
}
