/*
 * Default hook that never stops a sync; shouldStopSync returns false whatever context, extras or
 * account it gets.
 */
package com.android.exchange.service;

import android.content.Context;
import android.os.Bundle;

import com.android.emailcommon.provider.Account;

public class HwCustEmailSyncAdapterService {
    public boolean shouldStopSync(Context context, Bundle extras, Account account) {
         return false;
    }
}
