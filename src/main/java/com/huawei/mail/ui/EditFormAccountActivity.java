/*
 * Lets the user pick an account for a form whose id and folder type arrive as intent extras;
 * without both extras the activity finishes at once. Each resume queries the accounts off the main
 * thread and posts the cursor to the UI thread, where it backs a SimpleCursorAdapter. Tapping a
 * row forwards the form extras and the chosen account to EditFormFolderActivity. If no account
 * exists, the add-account flow is launched. After a successful result, a CursorLoader is watched
 * until at least one account is ready, and then the list is queried again. The window stays hidden
 * until a non-empty list arrives while the activity is resumed.
 */
package com.huawei.mail.ui;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Account;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.SafeIntent;
import com.huawei.mail.utils.RbranchBugInMultiWindowMode;
import com.huawei.pluginresources.LanguageInstallHelper;

import java.util.ArrayList;
import java.util.List;

public class EditFormAccountActivity extends ListActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String LOG_TAG = "EditFormAccountActivity";
    private static final int ADD_ACCOUNT_REQUEST_CODE = 2;
    /**
     * Binds the cursor's "name" column to mailbox_name, though getView then overwrites that text
     * with the account display name.
     */
    private final int[] VIEW_IDS = {
            R.id.mailbox_name
    };
    private static final String[] COLUMN_NAMES = {
            "name"
    };
    private View mContent;
    private View mWait;
    private SimpleCursorAdapter mAdapter;
    /**
     * -1 means the extra was absent; onCreate finishes when this field or mFaMailboxType is still
     * -1.
     */
    private long mFaFormId = -1;
    private int mFaMailboxType = -1;
    /**
     * Row count of the cursor last shown; used to hide the last divider and to decide the
     * allAccounts flag on click.
     */
    private int mAccountSize = 0;
    private RbranchBugInMultiWindowMode mRbranchBugInMultiWindowMode;
    /**
     * Set when the add-account flow is launched so that onResume skips the account query; only
     * onBackPressed clears it.
     */
    private boolean mIsWaitingForAddAccountResult = false;
    private Handler mHandler = new Handler();
    /**
     * Checked before setVisible(true) because the list update is posted asynchronously and may
     * land after onPause.
     */
    private boolean mIsResumed = false;
    private View mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.info(LOG_TAG, "onCreate");
        Utils.setActivityFullScreen(this);
        setContentView(R.layout.edit_form_account_activity);

        Intent actIntent = getIntent();
        if (actIntent == null) {
            LogUtils.warn(LOG_TAG, "onCreate -> intent null.");
            finish();
            return;
        }

        mFaFormId = SafeIntent.getLongExtra(actIntent, "configureFormId", -1);
        mFaMailboxType = SafeIntent.getIntExtra(actIntent, "configureFormFolderType",
                -1);
        if (mFaFormId == -1 || mFaMailboxType == -1) {
            LogUtils.warn(LOG_TAG, "onCreate -> error formId or formMailboxType.");
            finish();
            return;
        }

        initViews();
        setActionBar();
        // The root view is the parent of the content frame. It is used for the multi-window helper
        // and for toolbar padding, and it stays null if that parent is not a View.
        FrameLayout contentFrameLayout = findViewById(android.R.id.content);
        ViewParent contentParent = contentFrameLayout.getParent();
        if (contentParent instanceof View) {
            mRootView = (View) contentParent;
        }
        mRbranchBugInMultiWindowMode = RbranchBugInMultiWindowMode.assistActivity(this, mRootView);

        // Kept invisible until updateAccountList has rows to show.
        setVisible(false);
    }

    private void initViews() {
        mContent = findViewById(R.id.content);
        mWait = findViewById(R.id.wait);
        getWindow().getDecorView().setBackground(Utils.getBackgroundLargeLight(this));
    }

    private void setActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.fa_select_account_title));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.info(LOG_TAG, "onNewIntent");
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return false;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsResumed = true;
        // While the add-account flow is pending, the reload is driven by onActivityResult and the
        // loader instead.
        if (!mIsWaitingForAddAccountResult) {
            setupWithAccounts();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsResumed = false;
    }

    private void setupWithAccounts() {
        final ContentResolver resolver = getContentResolver();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                LogUtils.info(LOG_TAG, "setupWithAccounts -> doInBackground -> starting");
                Cursor accounts = null;
                try {
                    // Runs in doInBackground so the provider query stays off the main thread.
                    accounts = resolver.query(MailAppProvider.getAccountsUri(),
                            UIProvider.ACCOUNTS_PROJECTION, null, null, null);
                    completeSetupWithAccounts(accounts);
                    // The posted list update now owns the cursor.
                    accounts = null;
                } finally {
                    // Only reached with a non-null cursor when the query or the post threw, so the
                    // cursor is not leaked.
                    if (accounts != null) {
                        accounts.close();
                    }
                }
                return null;
            }
        }.execute();
    }

    private void completeSetupWithAccounts(final Cursor accounts) {
        // mHandler was created with the activity on the main thread, so updateAccountList runs on
        // the UI thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateAccountList(accounts);
            }
        });
    }

    private void updateAccountList(Cursor accounts) {
        boolean isDisplayAccountList = false;
        // With no rows, the waiting flag is set even when no add-account intent is available, and
        // the cursor is closed here because no adapter takes it.
        if (accounts == null || accounts.getCount() == 0) {
            LogUtils.info(LOG_TAG, "updateAccountList -> No account found");

            Intent noAccountIntent = MailAppProvider.getNoAccountIntent(this);
            if (noAccountIntent != null) {
                startActivityForResult(noAccountIntent, ADD_ACCOUNT_REQUEST_CODE);
            }
            mIsWaitingForAddAccountResult = true;
            if (accounts != null) {
                accounts.close();
            }
        } else {
            isDisplayAccountList = true;
            mAccountSize = accounts.getCount();
            if (mWait != null) {
                mWait.setVisibility(View.GONE);
            }
            accounts.moveToFirst();
        }

        LogUtils.debug(LOG_TAG, "updateAccountList -> isDisplayAccountList = "
                + isDisplayAccountList);
        if (isDisplayAccountList) {
            mContent.setVisibility(View.VISIBLE);
            if (mIsResumed) {
                setVisible(true);
            }
            LogUtils.info(LOG_TAG, "updateAccountList -> " +
                    (accounts != null ? "accounts size = " + accounts.getCount()
                            : " accounts is null"));

            // The previous cursor is closed only after the new adapter is set, and only if it is a
            // different instance. This leaves one open cursor, owned by mAdapter, which onDestroy
            // closes.
            final Cursor oldCursor = mAdapter != null ? mAdapter.getCursor() : null;
            mAdapter = new SimpleCursorAdapter(this, R.layout.edit_form_account_item,
                    accounts, COLUMN_NAMES, VIEW_IDS, 0) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final View view = super.getView(position, convertView, parent);
                    TextView displayName = view.findViewById(R.id.mailbox_name);
                    // getItem returns the cursor moved to this position, so the Account is built
                    // from that row.
                    Account account = new Account((Cursor)getItem(position));
                    displayName.setText(account.getDisplayName());

                    ImageView dividerView = view.findViewById(R.id.mailbox_divider);
                    LogUtils.info(LOG_TAG, "getView position=" + position
                            + ",mAccountSize=" + mAccountSize);
                    // Hides the divider on the last row, for example position 2 when there are 3
                    // rows.
                    if (position == mAccountSize - 1) {
                        dividerView.setVisibility(View.INVISIBLE);
                    } else {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    return view;
                }
            };

            setListAdapter(mAdapter);
            if (oldCursor != null && oldCursor != accounts) {
                oldCursor.close();
            }

        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // True only when more than one row exists and the last row is tapped: with 3 rows,
        // position 2 gives true; with 1 row, the result is always false.
        final boolean allAccounts = mAccountSize <= 1 ? false
                : (position == (mAccountSize - 1) ? true : false);
        selectAccount(new Account((Cursor) mAdapter.getItem(position)),
                allAccounts);
    }

    private void selectAccount(Account account, final boolean allAccounts) {
        final Intent intent = new Intent(this, EditFormFolderActivity.class);
        // FORWARD_RESULT passes the folder screen's result back to this activity's caller, and
        // NO_HISTORY keeps that screen off the back stack once it is left.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_NO_HISTORY);

        intent.putExtra("configureFormId", mFaFormId);
        intent.putExtra("configureFormFolderType", mFaMailboxType);

        intent.putExtra("extraSelectedAccount", account);
        intent.putExtra("extraSelectedAllAccount", allAccounts);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resources are refreshed before super so that configuration handling sees the current
        // language resources.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
        Utils.setActivityFullScreenIfNeeded(this);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Utils.setActivityFullScreenIfNeeded(this);
        Utils.updateToolbarTopPadding(this, mRootView);
    }

    /** Receives the result from the add account flow. */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ADD_ACCOUNT_REQUEST_CODE:
                // A cancelled or failed add-account flow ends this activity; on success, loader 0
                // begins watching the accounts.
                if (resultCode != RESULT_OK) {
                    finish();
                } else {
                    getLoaderManager().initLoader(0, null, this);
                    // Keep the wait spinner around until we ensure that the
                    // account list has been synced from the accounts added dialogs.
                    mWait.setVisibility(View.VISIBLE);
                    mContent.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LogUtils.debug(LOG_TAG, "onCreateLoader->uri=" + MailAppProvider.getAccountsUri()
                + ",id=" + id);
        // Only loader id 0 is created; any other id yields null.
        if (id != 0) {
            return null;
        }
        return new CursorLoader(this, MailAppProvider.getAccountsUri(),
                UIProvider.ACCOUNTS_PROJECTION, null, null, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader != null) {
            int id = loader.getId();
            LogUtils.debug(LOG_TAG, "onLoaderReset->id=" + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        LogUtils.debug(LOG_TAG, "onLoadFinished->id=" + id);
        // Counts accounts reporting ready. If any is ready, the spinner is hidden, the loader is
        // destroyed and the normal background query is rerun; otherwise the spinner stays up until
        // the loader delivers again.
        if (data != null && data.moveToFirst()) {
            List<Account> all = new ArrayList<>();
            List<Account> ready = new ArrayList<>();
            do {
                Account acct = new Account(data);
                if (acct.isAccountReady()) {
                    ready.add(acct);
                }
                all.add(acct);
            } while (data.moveToNext());
            int readyNumber = ready.size();
            if (readyNumber > 0) {
                mWait.setVisibility(View.GONE);
                getLoaderManager().destroyLoader(0);
                mContent.setVisibility(View.VISIBLE);
                setupWithAccounts();
            } else {
                mWait.setVisibility(View.VISIBLE);
                mContent.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        mIsWaitingForAddAccountResult = false;
        // Back while the spinner is showing finishes directly; the waiting flag is cleared first
        // in both cases.
        if (mWait != null && mWait.getVisibility() == View.VISIBLE) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Closes the one cursor the adapter still owns.
        if (mAdapter != null && mAdapter.getCursor() != null) {
            mAdapter.getCursor().close();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Exceptions thrown by super.finish are logged and not rethrown, so exitAssistActivity
        // still runs.
        try {
            super.finish();
        } catch (BadParcelableException | SecurityException e) {
            LogUtils.error(LOG_TAG, "finish->BadParcelableException: ", e);
        }
        if (mRbranchBugInMultiWindowMode != null) {
            mRbranchBugInMultiWindowMode.exitAssistActivity();
        }
    }
}
