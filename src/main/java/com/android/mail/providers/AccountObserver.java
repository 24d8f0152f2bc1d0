/*
 * Adapts DataSetObserver to account changes: initialize() registers with a controller, each change
 * reports the controller's current account to the subclass, and unregisterAndDestroy() ends it.
 */
package com.android.mail.providers;

import android.database.DataSetObserver;

import com.android.mail.ui.AccountController;

/** Follows the current account of an AccountController and reports each change. */
public abstract class AccountObserver extends DataSetObserver {
    private AccountController mController;

    /** Starts observing and returns the current account. */
    public Account initialize(AccountController controller) {
        if (controller == null) {
            return null;
        }
        mController = controller;
        mController.registerAccountObserver(this);
        return mController.getAccount();
    }

    @Override
    public final void onChanged() {
        // After unregisterAndDestroy() the controller is null and late notifications are ignored.
        if (mController != null) {
            onChanged(mController.getAccount());
        }
    }

    public abstract void onChanged(Account newAccount);

    public void unregisterAndDestroy() {
        // Clearing the controller makes a second call do nothing.
        if (mController != null) {
            mController.unregisterAccountObserver(this);
            mController = null;
        }
    }
}
