package com.android.exchange.adapter;

import android.content.ContentResolver;
import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;

import java.io.IOException;
import java.io.InputStream;

/**
 * The kind of sync parser that contacts data goes through; the monitor tells failures apart by it.
 */
public abstract class ContactsSyncParser extends AbstractSyncParser {
    protected ContactsSyncParser(Context context, ContentResolver resolver, InputStream in, Mailbox mailbox,
            Account account) throws IOException {
        super(context, resolver, in, mailbox, account);
    }
}
