package com.android.exchange.eas;

import android.content.Context;

import com.android.emailcommon.provider.Account;

/**
 * The kind of operation that loads attachments; the monitor reports its failures apart.
 */
public abstract class EasLoadAttachment extends EasOperation {
    protected EasLoadAttachment(Context context, Account account) {
        super(context, account);
    }
}
