package com.android.exchange.eas;

import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.adapter.AbstractSyncParser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.Tags;

import java.io.IOException;
import java.io.InputStream;

/**
 * What EasSyncBase needs to know about one kind of collection (mail, tasks, notes): its Sync
 * options and upsync commands, the parser for its responses, and its clean-up.
 */
public abstract class EasSyncCollectionTypeBase {
    /** The traffic-stats tag of this kind of collection. */
    public abstract int getTrafficFlag();

    public abstract void setSyncOptions(Context context, Serializer s, double protocolVersion, Account account,
            Mailbox mailbox, boolean isInitialSync, int numWindows) throws IOException;

    public abstract AbstractSyncParser getParser(Context context, Account account, Mailbox mailbox,
            InputStream is) throws IOException;

    /** Whether the user has this kind of data switched on for sync. */
    protected abstract boolean isSyncEnable();

    /** Runs after a sync round, to mark what was sent as synced. */
    public void cleanup(Context context, Account account) {
    }

    /** Drops local items the server no longer knows, once a bad sync key recovery has synced them again. */
    protected void deleteStaleItems(Context context, long mailboxId) {
    }

    /** The options of a calendar, contacts, tasks or notes Sync: plain-text bodies. */
    protected static void setPimSyncOptions(Serializer s, String filter, double protocolVersion,
            int windowSize) throws IOException {
        s.tag(Tags.SYNC_DELETES_AS_MOVES);
        s.tag(Tags.SYNC_GET_CHANGES);
        s.data(Tags.SYNC_WINDOW_SIZE, String.valueOf(windowSize));
        s.start(Tags.SYNC_OPTIONS);
        if (filter != null) {
            s.data(Tags.SYNC_FILTER_TYPE, filter);
        }
        if (protocolVersion >= 12.0) {
            s.start(Tags.BASE_BODY_PREFERENCE).data(Tags.BASE_TYPE, "1").end();
        } else {
            s.data(Tags.SYNC_TRUNCATION, "7");
        }
        s.end();
    }
}
