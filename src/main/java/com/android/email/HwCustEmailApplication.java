package com.android.email;

import android.content.Context;

/**
 * Default hook whose account-validation check does nothing; HwCustEmailApplicationImpl overrides
 * it.
 */
public class HwCustEmailApplication {
    public void startAccountsValidationActivityIfNeeded(Context context) {
    }
}
