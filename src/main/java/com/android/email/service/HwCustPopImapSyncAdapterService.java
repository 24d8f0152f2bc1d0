/*
 * Default hook whose shouldStopSync always returns false, so a sync always proceeds.
 */
package com.android.email.service;

import android.content.Context;
import android.os.Bundle;

import com.android.emailcommon.provider.Account;

public class HwCustPopImapSyncAdapterService {
     public boolean shouldStopSync(Context context, Bundle extras, Account theAccount) {
          return false;
     }
}
