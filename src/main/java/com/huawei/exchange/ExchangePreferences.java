package com.huawei.exchange;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ExchangePreferences {
    /**
     * Shared Preference to keep configuration details across the executions of the app.
     */
    private final SharedPreferences mSharedPreferences;

    /**
     * Name of the XML file to write the shared preferences to.
     */
    private static final String NAME = "AndroidExchange.Main";

    /** This is used to flag if the stale mails has already been removed from the databases. */
    private static final String REMOVED_STALE_MAILS = "isRemovedStaleMails";

    //get the protocol version of this account
    private static final String ACCOUNT_PROTOCOL_VERSION = "account_protocol_";

    private static ExchangePreferences sPreferences;

    private ExchangePreferences(final Context context) {
        mSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Lazy singleton. Only the first caller's context opens the preferences file, and later
     * contexts are ignored.
     */
    public synchronized static ExchangePreferences getPreferences(final Context context) {
        if (sPreferences == null) {
            sPreferences = new ExchangePreferences(context);
        }

        return sPreferences;
    }


    public boolean getRemovedStaleMails() {
        return mSharedPreferences.getBoolean(REMOVED_STALE_MAILS, false);
    }

    public void setRemovedStaleMails(boolean isRemoved) {
        // commit writes synchronously, so the value is on disk when this returns.
        mSharedPreferences.edit().putBoolean(REMOVED_STALE_MAILS,
                isRemoved).commit();
    }

    public void setProtocolVersions(final long accountId, final String version) {
        // add a key to the shared preferences
        // account_protocol_accountId
        final String key = ACCOUNT_PROTOCOL_VERSION + accountId;
        mSharedPreferences.edit().putString(key, version).commit();
    }

    /**
     * A negative accountId means no real id exists yet, so the entry is keyed by
     * fakeId.hashCode(), which may be negative. Once a real id arrives, the fakeId entry is
     * removed so only one remains. With a negative id and an empty fakeId, nothing is stored.
     */
    public void setProtocolVersions(final long accountId, final String fakeId, final String version) {
        // Workaround for dealing with temporary accountId
        if (accountId >= 0) {
            // if have real accountId, set real accountId entry and remove fakeId entry.
            setProtocolVersions(accountId,  version);
            if (!TextUtils.isEmpty(fakeId)) {
                // remove fakeId entry
                removeProtocolVersions(fakeId.hashCode());
            }
        } else if (!TextUtils.isEmpty(fakeId)) {
            // if have fakeId, set fakeId entry
            setProtocolVersions(fakeId.hashCode(),  version);
        }
    }

    public String getProtocolVersions(final long accountId) {
        // get corresponding version string value for this accountId
        final String key = ACCOUNT_PROTOCOL_VERSION + accountId;
        // Returns an empty string when no version was stored for this id.
        return mSharedPreferences.getString(key, "");
    }

    private void removeProtocolVersions(final long accountId) {
        // remove the corresponding entry for the accountId
        final String key = ACCOUNT_PROTOCOL_VERSION + accountId;
        mSharedPreferences.edit().remove(key).commit();
    }
}
