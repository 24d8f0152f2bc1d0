/*
 * Shows a bare ListView at once, reads the accounts awaiting validation on a pool thread, and
 * hands them to ValidateAccountAdapter back on the UI thread. Each row's display state (status
 * text, button visibility and enabled state) is kept in a ValidateAccount beside its Account. When
 * no account is left to check, the activity finishes instead of showing an empty list.
 */
package com.huawei.email.activity.setup.snt;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the accounts that a carrier's configuration service added but that have not been checked
 * against their servers yet, and checks them one after the other (ValidateAccountAdapter).
 */
public class ValidateAccountActivity extends Activity {
    /** The accounts not validated yet (the provider's Account rows with isValidated 0). */
    public static final Uri URI_ACCOUNTS_NOT_VALIDATED = Uri.parse(EmailContent.CONTENT_URI + "/accountsNotValidated");

    private ListView mListView;

    /** An account on the list, with the state of its row. */
    public static class ValidateAccount {
        private final Account mAccount;
        private String mStatus;
        private boolean mIsButtonsVisible;
        /**
         * Buttons start hidden but enabled until setButtonsState changes them.
         */
        private boolean mIsButtonsEnabled = true;

        public ValidateAccount(Account account) {
            mAccount = account;
        }

        public Account getAccount() {
            return mAccount;
        }

        public String getStatus() {
            return mStatus;
        }

        public void setStatus(String status) {
            mStatus = status;
        }

        public void setButtonsState(boolean visible, boolean enabled) {
            mIsButtonsVisible = visible;
            mIsButtonsEnabled = enabled;
        }

        public boolean isButtonsVisible() {
            return mIsButtonsVisible;
        }

        public boolean isButtonsEnabled() {
            return mIsButtonsEnabled;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListView = new ListView(this);
        setContentView(mListView);
        // The thread-pool executor lets this query run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        new AsyncTask<Void, Void, List<ValidateAccount>>() {
            @Override
            protected List<ValidateAccount> doInBackground(Void... params) {
                final List<ValidateAccount> accounts = new ArrayList<>();
                try (Cursor c = getContentResolver().query(URI_ACCOUNTS_NOT_VALIDATED, EmailContent.ID_PROJECTION,
                        null, null, null)) {
                    // A null cursor yields an empty list.
                    while (c != null && c.moveToNext()) {
                        // Only the id column is queried; each account is then loaded in full, and
                        // one that no longer exists by then is skipped.
                        final Account account = Account.restoreAccountWithId(ValidateAccountActivity.this, c.getLong(0));
                        if (account != null) {
                            accounts.add(new ValidateAccount(account));
                        }
                    }
                }
                return accounts;
            }

            @Override
            protected void onPostExecute(List<ValidateAccount> accounts) {
                // Runs on the UI thread; the isFinishing check keeps the adapter off a list whose
                // activity is already closing, for example after the user left during the query.
                if (accounts.isEmpty()) {
                    finish();
                } else if (!isFinishing()) {
                    mListView.setAdapter(new ValidateAccountAdapter(ValidateAccountActivity.this, accounts));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
