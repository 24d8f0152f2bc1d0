package com.huawei.work.email;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.android.baseutils.LogUtils;
import com.android.email.Preferences;
import com.android.email.provider.EmailProvider;
import com.android.mail.ConversationListContext;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.browse.ConversationListFooterView;
import com.android.mail.browse.SelectedConversationsActionMenu;
import com.android.mail.compose.ComposeActivity;
import com.android.mail.ContactInfoSource;
import com.android.mail.providers.Account;
import com.android.mail.providers.AccountObserver;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.ConversationInfo;
import com.android.mail.providers.Folder;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.providers.UIProvider;
import com.android.mail.ui.AccountController;
import com.android.mail.ui.ActionableToastBar;
import com.android.mail.ui.ActivityController;
import com.android.mail.ui.ConversationListCallbacks;
import com.android.mail.ui.ConversationSelectionSet;
import com.android.mail.ui.ConversationSetObserver;
import com.android.mail.ui.ConversationUpdater;
import com.android.mail.ui.ErrorListener;
import com.android.mail.ui.FolderController;
import com.android.mail.ui.FolderListWindow;
import com.android.mail.ui.FolderSelectionDialog;
import com.android.mail.ui.FolderSelector;
import com.android.mail.ui.MailActionBarView;
import com.android.mail.ui.SecureConversationViewFragment;
import com.android.mail.ui.ViewMode;
import com.android.mail.ui.WaitFragment;
import com.android.mail.utils.AccountUtils;
import com.android.mail.utils.SortCursorManager;
import com.huawei.mail.sort.SortTypeChooseDialog;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.email.R;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.aitranslation.TranslationUtils;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.mail.utils.CommonHelper;
import com.huawei.mail.utils.SearchHelper;
import com.huawei.email.activity.vip.VipListActivity;
import com.huawei.work.activity.AllInOneActivity;
import com.huawei.work.activity.AllInOneFragmentLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Controller of the mail module on the main screen: loads the accounts and the folder shown,
 * owns the conversation list's cursor, selection and view mode, and carries out the actions on
 * conversations (read, move, delete) that the list, the conversation view and the chat view ask
 * for.
 */
public class EmailModuleController implements ActivityController, AccountController, ConversationListCallbacks,
        ConversationUpdater, ErrorListener, FolderController, FolderSelector,
        ConversationListFooterView.FooterViewClickListener {
    private static final String TAG = "EmailModuleController";
    private static final String SAVED_ACCOUNT = "saved-account";
    private static final String SAVED_FOLDER = "saved-folder";
    private static final String SAVED_CONVERSATION = "saved-conversation";
    private static final String WAIT_FRAGMENT_TAG = "wait-fragment";
    /** Actions of confirmAndDelete that remove conversations for good rather than to Trash. */
    private static final int ACTION_DELETE = 64;

    protected final EmailModule mModule;
    protected final Activity mActivity;
    protected final Context mContext;
    private final ViewMode mViewMode = new ViewMode();
    private final ConversationSelectionSet mSelectedSet = new ConversationSelectionSet();
    private final DataSetObservable mFolderObservable = new DataSetObservable();
    private final DataSetObservable mConversationListObservable = new DataSetObservable();
    private final DataSetObservable mChatListObservable = new DataSetObservable();
    private final DataSetObservable mAccountObservable = new DataSetObservable();
    private final Map<String, Parcelable> mScrollPositions = new HashMap<>();

    private Account mAccount;
    private Account[] mAllAccounts = new Account[0];
    /** The account combining all accounts, when there is more than one. */
    private Account mCombinedAccount;
    private Folder mFolder;
    private ConversationCursor mConversationListCursor;
    /** This screen's list shows search results (SearchHelper's search is shared by every main screen). */
    private boolean mSearchResultsShown;
    private Conversation mCurrentConversation;
    private Conversation mListClickedConversation;
    private EmailConversationListFragment mListFragment;
    private EmailSecureConversationViewContainerFragment mConversationContainer;
    private SecureConversationViewFragment mConversationFragment;
    private FolderListWindow mFolderListWindow;
    private SelectedConversationsActionMenu mCabActionMenu;
    private AlertDialog mDeleteDialog;
    private boolean mIsFullScreen;
    private boolean mIsFromHandlerForPad;
    /** The folder and conversation a view intent (notification, shortcut, widget) names. */
    private android.net.Uri mIntentFolderUri;
    private android.net.Uri mIntentConversationUri;

    /**
     * Brings the list's cursor up to date when the provider's data change, and tells the list. While a
     * chat is open in one pane the list keeps its rows (a chat opened from Unread marks its mails read, and
     * an empty list would hide it): back to the list swaps the new ones in. Beside a chat in two panes the
     * list shows the folder as it stands.
     */
    private final ConversationCursor.ConversationListener mCursorListener =
            new ConversationCursor.ConversationListener() {
                @Override
                public void onRefreshRequired() {
                    if (mConversationListCursor != null) {
                        mConversationListCursor.refresh();
                    }
                }

                @Override
                public void onRefreshReady() {
                    if (mConversationListCursor != null && (!mViewMode.isChatViewMode() || isTwoPane())) {
                        mConversationListCursor.sync();
                    }
                }

                @Override
                public void onDataSetChanged() {
                    mConversationListObservable.notifyChanged();
                }
            };

    /** The folder shown is read again when its provider row changes (sync state and result), and the list told. */
    private final android.database.ContentObserver mFolderRowObserver =
            new android.database.ContentObserver(new android.os.Handler(android.os.Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    if (mFolder != null) {
                        reloadFolder(mFolder.folderUri.fullUri);
                    }
                }
            };

    /** Selection mode starts with the first row selected and ends with the last one cleared: the list follows. */
    private final ConversationSetObserver mSelectionObserver = new ConversationSetObserver() {
        @Override
        public void onSetPopulated(ConversationSelectionSet set) {
            onCabModeChanged(true);
        }

        @Override
        public void onSetEmpty() {
            onCabModeChanged(false);
        }

        @Override
        public void onSetChanged(ConversationSelectionSet set) {
            resumeActionBar();
        }

        @Override
        public void onSelectAll(ConversationSelectionSet set) {
        }

        @Override
        public void onDeselectAll(ConversationSelectionSet set) {
        }
    };

    public EmailModuleController(EmailModule module) {
        mModule = module;
        mActivity = module.getActivity();
        mContext = mActivity.getApplicationContext();
        mSelectedSet.addObserver(mSelectionObserver);
    }

    private void onCabModeChanged(boolean cabMode) {
        if (mListFragment != null && mListFragment.isAdded()) {
            mListFragment.onCabModeChanged(cabMode);
        }
        resumeActionBar();
    }

    // ---- life cycle, called by EmailModule ----

    public void onCreate(Bundle savedState) {
        mViewMode.enterWaitingForInitializationMode();
        if (savedState != null) {
            mAccount = savedState.getParcelable(SAVED_ACCOUNT);
            mFolder = savedState.getParcelable(SAVED_FOLDER);
            mCurrentConversation = savedState.getParcelable(SAVED_CONVERSATION);
        }
        new AccountLoadedTask(this, mActivity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        final Intent intent = mActivity.getIntent();
        long accountId = CommonHelper.getAccountIdFromIntent(intent);
        if (savedState == null && intent != null) {
            readViewIntent(intent);
            final Account account = Account.newinstance(intent.getStringExtra("account"));
            if (accountId == -1L && account != null && account.uri != null) {
                accountId = Long.parseLong(account.uri.getLastPathSegment());
            }
        }
        loadAccounts(accountId);
    }

    /**
     * Reads the folder and conversation of a view intent (Utils.createViewFolderIntent and
     * createViewConversationIntent): a uifolder or uiconversation data URI, or the folderUri and
     * conversationUri extras.
     */
    private void readViewIntent(Intent intent) {
        final android.net.Uri data = intent.getData();
        final String type = data == null || data.getPathSegments().isEmpty() ? null : data.getPathSegments().get(0);
        final Parcelable folderUri = intent.getParcelableExtra("folderUri");
        mIntentFolderUri = folderUri instanceof android.net.Uri ? (android.net.Uri) folderUri
                : "uifolder".equals(type) ? data : null;
        final Parcelable conversation = intent.getParcelableExtra("conversationUri");
        mIntentConversationUri = "uiconversation".equals(type) ? data
                : conversation instanceof Conversation ? ((Conversation) conversation).uri : null;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(SAVED_ACCOUNT, mAccount);
        outState.putParcelable(SAVED_FOLDER, mFolder);
        outState.putParcelable(SAVED_CONVERSATION, mCurrentConversation);
    }

    public void onRestoreInstanceState(Bundle savedState) {
        if (savedState != null && mCurrentConversation == null) {
            mCurrentConversation = savedState.getParcelable(SAVED_CONVERSATION);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (mListFragment != null && mListFragment.isAdded()) {
            mListFragment.onConfigurationChanged(newConfig);
        }
    }

    public void onDestroy() {
        mContext.getContentResolver().unregisterContentObserver(mFolderRowObserver);
        if (mConversationListCursor != null) {
            mConversationListCursor.close();
            mConversationListCursor = null;
        }
        if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
            mDeleteDialog.dismiss();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1: the add-account screen started when there was no account.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                loadAccounts(-1L);
            } else {
                mActivity.finish();
            }
        }
    }

    /**
     * Back goes from a conversation to the list (a search result's to the results), from search to the folder's
     * list; false lets the activity close.
     */
    public boolean onBackPressed() {
        if (mSelectedSet.isCabMode()) {
            mSelectedSet.clear();
            return true;
        }
        if (mViewMode.isConversationMode() && !isTwoPane()) {
            backToList();
            return true;
        }
        if (mViewMode.isSearchMode() || mViewMode.isEnterSearchMode()) {
            collapseSearch();
            mViewMode.enterConversationListMode();
            return true;
        }
        return false;
    }

    private void backToList() {
        mCurrentConversation = null;
        if (mSearchResultsShown) {
            mViewMode.enterSearchResultsListMode();
        } else {
            mViewMode.enterConversationListMode();
        }
        if (mConversationListCursor != null) {
            mConversationListCursor.sync();
        }
        if (mActivity instanceof AllInOneActivity) {
            ((AllInOneActivity) mActivity).hideRightAndShowLeftContainer();
        }
    }

    // ---- accounts and folder ----

    /** Loads the accounts, then shows accountId's (or the default account's) inbox. */
    private void loadAccounts(final long accountId) {
        new AsyncTask<Void, Void, Account[]>() {
            @Override
            protected Account[] doInBackground(Void... params) {
                final List<Account> accounts = new ArrayList<>();
                try (Cursor c = mContext.getContentResolver().query(MailAppProvider.getAccountsUri(),
                        UIProvider.ACCOUNTS_PROJECTION, null, null, null)) {
                    while (c != null && c.moveToNext()) {
                        accounts.add(new Account(c));
                    }
                }
                mCombinedAccount = accounts.size() < 2 ? null : MailAppProvider.getAccountFromAccountUri(
                        EmailProvider.uiUri("uiaccount", Account.COMBINED_ACCOUNT_ID)).orElse(null);
                return accounts.toArray(new Account[0]);
            }

            @Override
            protected void onPostExecute(Account[] accounts) {
                onAccountsLoaded(accounts, accountId);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onAccountsLoaded(Account[] accounts, long accountId) {
        if (mActivity.isFinishing() || mActivity.isDestroyed()) {
            return;
        }
        mAllAccounts = accounts;
        if (accounts.length == 0) {
            return;
        }
        Account chosen = null;
        final long wanted = accountId != -1L ? accountId
                : com.android.emailcommon.provider.Account.getDefaultAccountId(mContext);
        for (Account account : accounts) {
            if (mAccount != null && account.uri.equals(mAccount.uri)) {
                chosen = account;
            }
            if (chosen == null && Long.toString(wanted).equals(account.uri.getLastPathSegment())) {
                chosen = account;
            }
        }
        switchToAccount(chosen != null ? chosen : accounts[0]);
    }

    /** Shows the inbox of account. */
    public void switchToAccount(Account account) {
        mAccount = account;
        mAccountObservable.notifyChanged();
        if (mFolder != null && account.uri.equals(mFolder.accountUri)) {
            showFolder(mFolder);
            return;
        }
        // A view intent's folder is shown first, the account's inbox otherwise.
        final android.net.Uri inboxUri = mIntentFolderUri != null ? mIntentFolderUri : account.settings.defaultInbox;
        mIntentFolderUri = null;
        loadFolder(inboxUri, folder -> {
            if (folder != null) {
                showFolder(folder);
            } else {
                LogUtils.warn(TAG, "switchToAccount->no inbox");
            }
        });
    }

    /** Shows folder in the conversation list; the folder window that offered it closes. */
    public void onFolderSelected(Folder folder) {
        dismissFolderWindowIfNeeded();
        showFolder(folder);
    }

    /** Shows folder's conversations: its cursor is loaded in the background first. */
    private void showFolder(final Folder folder) {
        if (mFolder != null && folder.folderUri.equals(mFolder.folderUri) && mConversationListCursor != null
                && !mSearchResultsShown) {
            onFolderLoaded(folder, mConversationListCursor);
            return;
        }
        new AsyncTask<Void, Void, ConversationCursor>() {
            @Override
            protected ConversationCursor doInBackground(Void... params) {
                final ConversationCursor cursor = new ConversationCursor(mContext, folder.conversationListUri, true,
                        folder.name);
                cursor.load();
                return cursor;
            }

            @Override
            protected void onPostExecute(ConversationCursor cursor) {
                if (mActivity.isFinishing() || mActivity.isDestroyed()) {
                    cursor.close();
                    return;
                }
                if (mConversationListCursor != null && mConversationListCursor != cursor) {
                    mConversationListCursor.close();
                }
                onFolderLoaded(folder, cursor);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onFolderLoaded(Folder folder, ConversationCursor cursor) {
        mFolder = folder;
        mConversationListCursor = cursor;
        cursor.addListener(mCursorListener);
        mContext.getContentResolver().unregisterContentObserver(mFolderRowObserver);
        mContext.getContentResolver().registerContentObserver(android.content.ContentUris.withAppendedId(
                com.android.emailcommon.provider.Mailbox.CONTENT_URI, folder.id), false, mFolderRowObserver);
        mFolderObservable.notifyChanged();
        mSelectedSet.clear();
        mSearchResultsShown = false;
        mViewMode.enterConversationListMode();
        mListFragment = EmailConversationListFragment.newInstance(ConversationListContext.forFolder(mAccount, folder));
        if (mActivity instanceof AllInOneActivity) {
            ((AllInOneActivity) mActivity).onBottemNavItemSelected(null, 0);
        }
        // Told once the list fragment's transaction has run and it listens: its footer then offers more.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(mConversationListObservable::notifyChanged);
        if (mIntentConversationUri != null) {
            showConversation(mIntentConversationUri);
            mIntentConversationUri = null;
        }
    }

    private void reloadFolder(final android.net.Uri folderUri) {
        loadFolder(folderUri, folder -> {
            if (folder != null && mFolder != null && folder.folderUri.equals(mFolder.folderUri)) {
                mFolder = folder;
                mFolderObservable.notifyChanged();
            }
        });
    }

    /** Reads the folder row of uri in the background and hands it (or null) on while the screen lives. */
    private void loadFolder(final android.net.Uri uri, final java.util.function.Consumer<Folder> then) {
        new AsyncTask<Void, Void, Folder>() {
            @Override
            protected Folder doInBackground(Void... params) {
                try (Cursor c = mContext.getContentResolver().query(uri, UIProvider.FOLDERS_PROJECTION,
                        null, null, null)) {
                    return c != null && c.moveToFirst() ? new Folder(c) : null;
                }
            }

            @Override
            protected void onPostExecute(Folder folder) {
                if (!mActivity.isFinishing()) {
                    then.accept(folder);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Loads the conversation row of uri in the background and shows it. */
    private void showConversation(final android.net.Uri uri) {
        new AsyncTask<Void, Void, Conversation>() {
            @Override
            protected Conversation doInBackground(Void... params) {
                try (Cursor c = mContext.getContentResolver().query(uri, UIProvider.CONVERSATION_PROJECTION,
                        null, null, null)) {
                    return c != null && c.moveToFirst() ? new Conversation(c) : null;
                }
            }

            @Override
            protected void onPostExecute(Conversation conversation) {
                if (conversation != null && !mActivity.isFinishing()) {
                    showConversation(conversation);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public Account getAccount() {
        return mAccount;
    }

    @Override
    public Account[] getAllAccounts() {
        return mAllAccounts;
    }

    public Account getCombinedAccount() {
        return mCombinedAccount;
    }

    @Override
    public Folder getFolder() {
        return mFolder;
    }

    @Override
    public void registerFolderObserver(DataSetObserver observer) {
        mFolderObservable.registerObserver(observer);
    }

    @Override
    public void unregisterFolderObserver(DataSetObserver observer) {
        mFolderObservable.unregisterObserver(observer);
    }

    @Override
    public void requestFolderRefresh(boolean isNonUserInitiated) {
        if (mFolder != null && mFolder.refreshUri != null) {
            final android.net.Uri refreshUri = mFolder.refreshUri;
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() ->
                    mContext.getContentResolver().query(refreshUri, null, null, null, null));
        }
    }

    /** Whether pulling the list down should sync the folder (not while searching). */
    public boolean shouldRequestFolderRefresh() {
        return mFolder != null && !mViewMode.isSearchMode();
    }

    /** Asks for a sync of the shown account shortly after the app comes to the front. */
    public void requestSyncDelayed() {
        if (mAccount != null) {
            final Account account = mAccount;
            mActivity.getWindow().getDecorView().postDelayed(() -> AccountUtils.syncAccount(mContext,
                    com.android.emailcommon.provider.Account.restoreAccountWithAddress(mContext,
                            account.getEmailAddress())), 1000L);
        }
    }

    /** Asks the provider to check the account's security policy, off the main thread. */
    public void checkAccountSecurityOrDelay() {
        if (mAccount == null) {
            return;
        }
        final android.net.Uri accountUri = mAccount.uri;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> HwUtils.checkAccountSecurity(mContext, accountUri));
    }

    public WaitFragment getWaitFragment() {
        final Fragment fragment = mActivity.getFragmentManager().findFragmentByTag(WAIT_FRAGMENT_TAG);
        return fragment instanceof WaitFragment ? (WaitFragment) fragment : null;
    }

    // ---- the conversation list ----

    public ConversationCursor getConversationListCursor() {
        return mConversationListCursor;
    }

    /** The cursor holding conversation, or null when the list does not show it. */
    public ConversationCursor getConversationCursor(Conversation conversation) {
        return mConversationListCursor;
    }

    public void registerConversationListObserver(DataSetObserver observer) {
        mConversationListObservable.registerObserver(observer);
    }

    public void unregisterConversationListObserver(DataSetObserver observer) {
        mConversationListObservable.unregisterObserver(observer);
    }

    public void notifyChatListObserverChanged() {
        mChatListObservable.notifyChanged();
    }

    @Override
    public void registerChatListObserver(DataSetObserver observer) {
        mChatListObservable.registerObserver(observer);
    }

    @Override
    public void unregisterChatListObserver(DataSetObserver observer) {
        mChatListObservable.unregisterObserver(observer);
    }

    @Override
    public void registerAccountObserver(AccountObserver observer) {
        mAccountObservable.registerObserver(observer);
    }

    @Override
    public void unregisterAccountObserver(AccountObserver observer) {
        mAccountObservable.unregisterObserver(observer);
    }

    @Override
    public Parcelable getConversationListScrollPosition(String folderUri, String key) {
        return mScrollPositions.get(folderUri + '/' + key);
    }

    @Override
    public void setConversationListScrollPosition(String folderUri, Parcelable savedPosition, String key) {
        mScrollPositions.put(folderUri + '/' + key, savedPosition);
    }

    @Override
    public void onConversationSelected(Conversation conversation) {
        showConversation(conversation);
    }

    @Override
    public void setCurrentConversation(Conversation conversation) {
        mCurrentConversation = conversation;
    }

    /** The list scrolls to conversation when it shows again. */
    @Override
    public void setCurrentConversationToLocatePosition(Conversation conversation) {
        mListClickedConversation = conversation;
    }

    /** The conversation shown no longer follows the list (it left the folder). */
    @Override
    public void setDetachedMode() {
        mListClickedConversation = null;
    }

    /**
     * Searches the folder shown for query, of the search type's fields; the list shows the results
     * of the provider's search URI (SearchHelper.SearchUriParams) in place of the folder's
     * conversations until the search closes.
     */
    @Override
    public void executeSearch(String query, int searchType) {
        if (mAccount == null || mFolder == null) {
            return;
        }
        final long accountId = Long.parseLong(mAccount.uri.getLastPathSegment());
        final SearchHelper.SearchUriParams params = new SearchHelper.SearchUriParams(SearchHelper.constructBundle(
                query, accountId, HwUtils.isVirtualMailbox(mFolder.id) ? mFolder.id : -1L, mFolder.id, searchType));
        SearchHelper.setCurrentSearchUriParams(params);
        mSearchResultsShown = true;
        final android.net.Uri.Builder builder = EmailProvider.uiUri("uisearch", mFolder.id).buildUpon();
        params.appendQueryParameter(builder);
        final android.net.Uri searchUri = builder.build();
        mViewMode.enterSearchResultsListMode();
        new AsyncTask<Void, Void, ConversationCursor>() {
            @Override
            protected ConversationCursor doInBackground(Void... params) {
                final ConversationCursor cursor = new ConversationCursor(mContext, searchUri, true, "search");
                cursor.load();
                return cursor;
            }

            @Override
            protected void onPostExecute(ConversationCursor cursor) {
                if (mActivity.isFinishing() || mActivity.isDestroyed() || !SearchHelper.isInsearchResult()) {
                    cursor.close();
                    return;
                }
                if (mConversationListCursor != null) {
                    mConversationListCursor.close();
                }
                mConversationListCursor = cursor;
                cursor.addListener(mCursorListener);
                mConversationListObservable.notifyChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The search results' footer asks for the search on the server, or for its next page. */
    private void searchOnServer() {
        final SearchHelper.SearchUriParams params = SearchHelper.getCurrentSearchUriParams();
        final Bundle extras = SearchHelper.constructBundle(params.getQuery(), params.getAccountId(),
                params.getVirtualMailboxId(), params.getFolderId(), params.getSearchType());
        SearchHelper.setSearchOnSeverFlag(true);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> mContext.getContentResolver().call(
                com.android.emailcommon.provider.EmailContent.CONTENT_URI, "search_on_server", null, extras));
    }

    /** Closing the search shows the folder's conversations again. */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        mSearchResultsShown = false;
        if (mViewMode.isSearchMode() || mViewMode.isEnterSearchMode()) {
            mViewMode.enterConversationListMode();
        }
        if (SearchHelper.isInsearchResult()) {
            SearchHelper.clearSearchStatusInHelper();
            if (mConversationListCursor != null) {
                mConversationListCursor.close();
                mConversationListCursor = null;
            }
            if (mFolder != null) {
                showFolder(mFolder);
            }
        }
        return true;
    }

    /** A folder failed to sync: tell the user, unless a toast already says so. */
    @Override
    public void onError(Folder folder, boolean replaceToast) {
        if (folder != null && folder.lastSyncResult != 0 && (replaceToast || !isHasToast())) {
            HwUtils.showToastShort(mContext, R.string.status_network_error);
        }
    }

    private boolean isHasToast() {
        final ActionableToastBar toastBar = getToastBar();
        return toastBar != null && toastBar.getVisibility() == View.VISIBLE;
    }

    // ---- the conversation view's action bar (ConversationUpdater) ----

    @Override
    public void setCurrentMsgStar(boolean starred) {
        final View star = getStarView();
        if (star != null) {
            star.setSelected(starred);
        }
        if (mCurrentConversation != null) {
            mCurrentConversation.starred = starred;
            final ContentValues values = new ContentValues(1);
            values.put(UIProvider.ConversationColumns.STARRED, starred ? 1 : 0);
            final List<Conversation> single = new ArrayList<>(1);
            single.add(mCurrentConversation);
            updateInBackground(single, values);
        }
    }

    @Override
    public void setStarOnClickListener(View.OnClickListener listener) {
        final View star = getStarView();
        if (star != null) {
            star.setOnClickListener(listener);
            star.setSelected(mCurrentConversation != null && mCurrentConversation.starred);
        }
    }

    /** The star of the conversation container now shown (an earlier one may still be hidden). */
    private View getStarView() {
        final View container = mConversationContainer != null ? mConversationContainer.getView() : null;
        return container != null ? container.findViewById(R.id.star) : null;
    }

    @Override
    public void setContactInfoSourceToActionBar(ContactInfoSource source) {
        // The sender photo is drawn by the conversation view from source; the bar only redraws.
        updateContactPhoto();
    }

    @Override
    public void updateContactPhoto() {
        resumeActionBar();
    }

    /**
     * Leaving a conversation of the VIP folder whose sender is no VIP any more drops it from the
     * list.
     *
     * @return whether the conversation view was left for it
     */
    @Override
    public boolean removeVipMemberIfBackToList() {
        if (mFolder != null && mFolder.isVip()) {
            refreshConversationList();
            backToList();
            return true;
        }
        return false;
    }

    public void refreshConversationList() {
        if (mConversationListCursor != null) {
            mConversationListCursor.refresh();
        }
    }

    public EmailConversationListFragment getEmailConversationListFragment() {
        return mListFragment;
    }

    public ConversationSelectionSet getSelectedSet() {
        return mSelectedSet;
    }

    public boolean isInCabMode() {
        return mSelectedSet.isCabMode();
    }

    public ViewMode getViewMode() {
        return mViewMode;
    }

    public boolean isConversationList() {
        return mViewMode.isConversationList();
    }

    public MailActionBarView getActionBarView() {
        return mListFragment != null ? mListFragment.getActionBarView() : null;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public boolean isTwoPane() {
        return mModule.isTwoPane();
    }

    public boolean isChatMode() {
        return HwUtility.isChatModeEnabled() && Preferences.getPreferences(mContext).isChatMode();
    }

    public boolean isAggregationGroup() {
        return ViewMode.isAggregationGroupMode(mViewMode.getMode());
    }

    public boolean isAggregationItem(Conversation conversation) {
        return conversation != null && conversation.isAggregationGroup();
    }

    public boolean isInMultiWindowMode() {
        return mActivity.isInMultiWindowMode();
    }

    public void setListClickedConversation(Conversation conversation) {
        mListClickedConversation = conversation;
    }

    /** The list's row of the conversation shown; the selection mode's set is not touched. */
    public void setListSelectedItem(Conversation conversation, boolean isSelected) {
        if (conversation != null && isSelected) {
            mListClickedConversation = conversation;
        }
    }

    // ---- the conversation shown ----

    public Conversation getCurrentConversation() {
        return mCurrentConversation;
    }

    /** The conversation shown, or with isClicked the one last tapped in the list. */
    public Conversation getCurrentConversation(boolean isClicked) {
        return isClicked && mListClickedConversation != null ? mListClickedConversation : mCurrentConversation;
    }

    /** Shows conversation in the right pane (or full screen on a phone). */
    public void showConversation(Conversation conversation) {
        mCurrentConversation = conversation;
        if (conversation == null) {
            backToList();
            return;
        }
        // A bubble of a search result's chat opens its mail among the results too.
        if (mViewMode.isSearchMode() || mViewMode.isChatListMode() && mSearchResultsShown) {
            mViewMode.enterSearchResultsConversationMode();
        } else {
            mViewMode.enterConversationMode();
        }
        if (mActivity instanceof AllInOneActivity) {
            final EmailSecureConversationViewContainerFragment fragment = new EmailSecureConversationViewContainerFragment();
            fragment.showCurrentConversation(mAccount, mFolder, conversation, false, false);
            ((AllInOneActivity) mActivity).switchRightFragment(fragment, "conversation", getShownRightFragment());
            mConversationContainer = fragment;
        }
        if (mIsFromHandlerForPad && mListFragment != null && mListFragment.getListView() != null) {
            mListFragment.getListView().requestFocus();
        }
        mIsFromHandlerForPad = false;
        if (!conversation.isRead(isChatMode())) {
            final List<Conversation> single = new ArrayList<>(1);
            single.add(conversation);
            markConversationsRead(single, true, false, false, false);
        }
    }

    /** Shows the first of the conversations given, e.g. after the current one was answered. */
    public void showNextConversation(List<Conversation> conversations) {
        showConversation(conversations == null || conversations.isEmpty() ? null : conversations.get(0));
    }

    /** The fragment that the right pane shows, hidden under the conversation shown next. */
    protected Fragment getShownRightFragment() {
        return mConversationContainer;
    }

    public void resetEmailConversationContainerFragment(EmailSecureConversationViewContainerFragment fragment) {
        if (mConversationContainer == fragment) {
            mConversationContainer = null;
        }
    }

    /** After un-starring in the starred folder, the conversation leaves the list. */
    public void backToListAfterRemoveStarIfNeeded() {
        if (mFolder != null && mFolder.isType(UIProvider.FolderType.STARRED) && !isTwoPane()) {
            backToList();
        }
    }

    public boolean isOnlineSearchResultForCurrent(Conversation conversation) {
        return mViewMode.isSearchMode() && conversation != null && conversation.equals(mCurrentConversation);
    }

    /** A tablet's conversation view shows full screen, hiding the list. */
    public void changeFullScreenAndUpdateActionbar(boolean fullScreen) {
        mIsFullScreen = fullScreen;
        if (mActivity instanceof AllInOneActivity) {
            ((AllInOneActivity) mActivity).refreshFragmentLayout();
        }
        // The mail's header icon reads the new mode, also when a list's double tap or Enter set it.
        if (mConversationFragment != null) {
            mConversationFragment.updateExtendIcon();
        }
        resumeActionBar();
    }

    public boolean isCurrentFullScreenMode() {
        return mIsFullScreen;
    }

    public void markConversationReadInFullScreen() {
        if (mIsFullScreen && mCurrentConversation != null && !mCurrentConversation.isRead(isChatMode())) {
            final List<Conversation> single = new ArrayList<>(1);
            single.add(mCurrentConversation);
            markConversationsRead(single, true, false, false, false);
        }
    }

    public void resumeActionBar() {
        final MailActionBarView actionBar = getActionBarView();
        if (actionBar != null) {
            actionBar.onViewModeChanged(mViewMode.getMode());
        }
    }

    public void updateExtendOrBackIcon() {
        final MailActionBarView actionBar = getActionBarView();
        if (actionBar != null) {
            actionBar.updateBackIcon();
        }
    }

    /** The conversation view now shown, which offers the toast bar's actions and translation. */
    public void setActionClickedListener(SecureConversationViewFragment fragment) {
        mConversationFragment = fragment;
        // The toast bar offers translation of the shown mail where translation is on; its icon
        // hands the tap to the conversation view.
        final ActionableToastBar toastBar = getToastBar();
        final ImageView translateIcon = toastBar == null ? null : toastBar.getTranslateIcon();
        if (translateIcon == null) {
            return;
        }
        final boolean showTranslate = fragment != null && TranslationUtils.showTranslate(mActivity);
        translateIcon.setVisibility(showTranslate ? View.VISIBLE : View.GONE);
        translateIcon.setOnClickListener(showTranslate ? v -> fragment.onActionClicked(mActivity) : null);
        if (showTranslate) {
            toastBar.setVisibility(View.VISIBLE);
        }
    }

    public void onDeleteMenuSelected() {
        if (mCurrentConversation != null) {
            final List<Conversation> single = new ArrayList<>(1);
            single.add(mCurrentConversation);
            confirmAndDelete(ACTION_DELETE, single);
        }
    }

    public ActionableToastBar getToastBar() {
        return (ActionableToastBar) mActivity.findViewById(R.id.toast_bar);
    }

    public Optional<TranslateContentView> getTranslateContentView() {
        return mConversationFragment == null ? Optional.empty()
                : Optional.ofNullable(mConversationFragment.getTranslateContentView());
    }

    /** Translation of the conversation shown starts or ends: its menu is rebuilt. */
    public void setTranslateEnable(boolean enable) {
        mActivity.invalidateOptionsMenu();
    }

    /** On a notched screen only the pane at the notch needs padding. */
    public boolean shouldAdaptNotchScreen(int rotation, boolean isLandOrientation) {
        return !isTwoPane() || !((isLandOrientation && rotation == android.view.Surface.ROTATION_90)
                || (!isLandOrientation && rotation == android.view.Surface.ROTATION_270));
    }

    // ---- actions on conversations ----

    public void markConversationsRead(Collection<Conversation> targets, boolean read, boolean viewed,
            boolean showNext, boolean isChat) {
        if (targets == null || targets.isEmpty()) {
            return;
        }
        final ContentValues values = new ContentValues(1);
        values.put(UIProvider.ConversationColumns.READ, read ? 1 : 0);
        updateInBackground(new ArrayList<>(targets), values);
    }

    private void updateInBackground(final List<Conversation> targets, final ContentValues values) {
        final ContentResolver resolver = mContext.getContentResolver();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            for (Conversation conversation : targets) {
                resolver.update(conversation.uri, values, null, null);
            }
        });
    }

    /** Marks some messages of a conversation unread, and so the conversation, and leaves it. */
    public void markConversationMessagesUnread(Conversation conversation, HashSet<android.net.Uri> messageUris,
            ConversationInfo info) {
        final ContentValues values = new ContentValues(1);
        values.put(UIProvider.MessageColumns.READ, 0);
        final ContentResolver resolver = mContext.getContentResolver();
        final List<android.net.Uri> uris = new ArrayList<>(messageUris);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            for (android.net.Uri uri : uris) {
                resolver.update(uri, values, null, null);
            }
        });
        final List<Conversation> single = new ArrayList<>(1);
        single.add(conversation);
        markConversationsRead(single, false, false, false, false);
        if (!isTwoPane()) {
            backToList();
        }
    }

    /** The list's footer asks for older mail of folder. */
    @Override
    public void onFooterViewLoadMoreClick(Folder folder) {
        if (SearchHelper.isInsearchResult()) {
            searchOnServer();
            return;
        }
        if (folder != null && folder.loadMoreUri != null) {
            final android.net.Uri loadMoreUri = folder.loadMoreUri;
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() ->
                    mContext.getContentResolver().query(loadMoreUri, null, null, null, null));
        }
    }

    /** Marks conversations read or unread, as swiping an item does. */
    public void markConversationsRead(Collection<Conversation> targets, boolean read, boolean viewed) {
        markConversationsRead(targets, read, viewed, false, false);
    }

    /** Moves conversations to Trash, or deletes them for good from Trash, after asking if the settings say so. */
    public void confirmAndDelete(final int action, final Collection<Conversation> targets) {
        if (targets == null || targets.isEmpty()) {
            return;
        }
        final Collection<Conversation> copy = new ArrayList<>(targets);
        if (!Preferences.getPreferences(mContext).isAskBeforeDelete()) {
            delete(copy);
            return;
        }
        mDeleteDialog = new AlertDialog.Builder(mActivity)
                .setMessage(mActivity.getResources().getQuantityString(R.plurals.confirm_delete_selection_items,
                        copy.size(), copy.size()))
                .setPositiveButton(R.string.delete, (dialog, which) -> delete(copy))
                .setNegativeButton(android.R.string.cancel, null).create();
        mDeleteDialog.show();
    }

    protected void delete(Collection<Conversation> targets) {
        final ContentResolver resolver = mContext.getContentResolver();
        final List<Conversation> copy = new ArrayList<>(targets);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            for (Conversation conversation : copy) {
                resolver.delete(conversation.uri, null, null);
            }
        });
        mSelectedSet.clear();
        if (targets.contains(mCurrentConversation)) {
            backToList();
        }
    }

    /** Lets the user pick a folder and moves conversations there. */
    public void moveConversationsToFolder(Collection<Conversation> targets, boolean isBatch, boolean showNext) {
        if (targets == null || targets.isEmpty() || mAccount == null) {
            return;
        }
        final FolderSelectionDialog dialog = FolderSelectionDialog.getInstance(mActivity, mAccount, this,
                targets, isBatch, mFolder, true);
        if (dialog != null) {
            dialog.setMoveToCallback(this);
            dialog.show();
        }
    }

    // ---- search and list chrome ----

    public void enterSearchMode() {
        mViewMode.enterEnterSearchMode();
    }

    /** Whether the search menu may open search now; the action bar then enters search mode. */
    public boolean processSearchMenuClick() {
        return mListFragment != null && !isPlayingEnterSearchAnimation();
    }

    public void collapseSearch() {
        final MailActionBarView actionBar = getActionBarView();
        if (actionBar != null) {
            actionBar.collapseSearch();
        }
    }

    /** The search field got the focus: the list enters search mode. */
    public void searchViewFocusChange(boolean hasFocus) {
        if (hasFocus && !mViewMode.isEnterSearchMode() && !mViewMode.isSearchMode()) {
            enterSearchMode();
        }
    }

    public void setSearchTypeEditEnable(boolean enable) {
        if (mListFragment != null && mListFragment.getSearchTypeView() != null) {
            mListFragment.getSearchTypeView().setEnabled(enable);
        }
    }

    public boolean isPlayingEnterSearchAnimation() {
        return mListFragment != null && mListFragment.isAnimating();
    }

    public boolean isDelayOpenMessage() {
        return isPlayingEnterSearchAnimation();
    }

    public boolean inWaitMode() {
        return mViewMode.isWaitingForSync();
    }

    public void hideInputMethod() {
        final View focus = mActivity.getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && !mViewMode.isListMode()) {
            return onBackPressed();
        }
        final List<Conversation> selected = new ArrayList<>(mSelectedSet.values());
        switch (item.getItemId()) {
            case R.id.compose:
                // a combined account composes without a preset sender account
                ComposeActivity.compose(mActivity, mAccount == null || mAccount.isCombinedAccount() ? null : mAccount);
                return true;
            case R.id.mode_switching:
                switchViewMode();
                return true;
            case R.id.sort:
                createSortTypeChooseDialog();
                return true;
            case R.id.delete:
                confirmAndDelete(ACTION_DELETE, selected);
                return true;
            case R.id.read:
            case R.id.unread:
                markConversationsRead(selected, item.getItemId() == R.id.read, false);
                mSelectedSet.clear();
                return true;
            case R.id.star:
                final ContentValues values = new ContentValues(1);
                values.put(UIProvider.ConversationColumns.STARRED, 1);
                updateInBackground(selected, values);
                mSelectedSet.clear();
                return true;
            case R.id.move_to:
                moveConversationsToFolder(selected, true, false);
                return true;
            case R.id.add_new_account:
                mModule.addNewAccount();
                return true;
            case R.id.vip_contacts:
                if (mListFragment == null) {
                    return false;
                }
                startVipListActivity(mListFragment.mImmutableAccountId);
                return true;
            default:
                return false;
        }
    }

    /** Switches between the list and the chat view ("Chat view" / "List view") and shows the folder again. */
    private void switchViewMode() {
        final Preferences prefs = Preferences.getPreferences(mContext);
        prefs.setChatMode(!prefs.isChatMode());
        if (mFolder == null) {
            return;
        }
        loadFolder(mFolder.folderUri.fullUri, folder -> {
            if (folder != null) {
                showFolder(folder);
            }
        });
    }

    /** Shows the VIP contacts of the account (the VIP key of all accounts for all of them). */
    public void startVipListActivity(final long accountId) {
        final Intent intent = new Intent(mActivity, VipListActivity.class);
        intent.putExtra("accountId", accountId);
        mActivity.startActivity(intent);
    }

    public void setSelectEmailPromptVisibility(int visibility) {
        final View prompt = mActivity.findViewById(R.id.select_email_prompt);
        if (prompt != null) {
            prompt.setVisibility(visibility);
        }
    }

    public void setListViewSwipeStatus(boolean enable) {
        if (mListFragment != null) {
            mListFragment.setListViewSwipeStatus(enable);
        }
    }

    public void setHwOverScrollDisallowIntercept(boolean disallow) {
        if (mListFragment != null && mListFragment.getListView() != null) {
            mListFragment.getListView().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /** The next conversation is opened from the keyboard on a tablet: the list keeps the focus. */
    public void setIsFromHandlerForPad(boolean isFromHandler) {
        mIsFromHandlerForPad = isFromHandler;
    }

    public boolean isHwAppBarExpandable(Resources resources) {
        return !isTwoPane() && resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean isHwAppBarExpanded() {
        return mListFragment != null && mListFragment.getAppbarController() != null
                && mListFragment.getLinkageViewState() == 1;
    }

    public boolean isHwAppBarCollapsed() {
        return mListFragment != null && mListFragment.getAppbarController() != null
                && mListFragment.getLinkageViewState() == 0;
    }

    // ---- folder list window, search cover and panels ----

    public boolean isShowFolderListWindow() {
        return mFolderListWindow != null && mFolderListWindow.isShowing();
    }

    public void dismissFolderWindowIfNeeded() {
        if (isShowFolderListWindow()) {
            mFolderListWindow.dismiss();
        }
    }

    /** The folder name in the action bar opens the list of folders under it. */
    public void onSpinnerClicked(View anchor) {
        if (isShowFolderListWindow()) {
            mFolderListWindow.dismiss();
            return;
        }
        // The window's layout holds the folder list fragment, which can be inflated only once.
        if (mFolderListWindow == null) {
            mFolderListWindow = new FolderListWindow(mActivity);
        }
        mFolderListWindow.showAsDropDown(anchor, 0, 0, android.view.Gravity.START);
    }

    /** No drawer on this screen: the folder list window plays its part. */
    public boolean isDrawerOpen() {
        return isShowFolderListWindow();
    }

    /** The cover that dims the list while the search field takes over. */
    public LinearLayout getAnimCover() {
        return (LinearLayout) mActivity.findViewById(R.id.anim_cover);
    }

    public void setCoverVisibility(boolean visible) {
        final View cover = getAnimCover();
        if (cover != null) {
            cover.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isHasMask() {
        final View cover = getAnimCover();
        return cover != null && cover.getVisibility() == View.VISIBLE;
    }

    /** Keeps the cover below the sub tabs, which stay usable while searching. */
    public void setAnimCoverTopMarginAvoidSubTab() {
        final View cover = getAnimCover();
        if (cover == null || mListFragment == null || mListFragment.getSearchTypeView() == null) {
            return;
        }
        final android.view.ViewGroup.LayoutParams params = cover.getLayoutParams();
        if (params instanceof android.view.ViewGroup.MarginLayoutParams) {
            ((android.view.ViewGroup.MarginLayoutParams) params).topMargin =
                    mListFragment.getSearchTypeView().getBottom();
            cover.setLayoutParams(params);
        }
    }

    /** The list stopped scrolling or animating: the search field may show again. */
    public void onAnimationEnd(android.animation.Animator animator) {
        if (mListFragment != null && mListFragment.getSearchTypeView() != null) {
            mListFragment.getSearchTypeView().updateVisibility();
        }
    }

    public void setInitBottomMargin() {
        updateBottomNavigationViewVisibility();
    }

    public void updateBottomNavigationViewVisibility() {
        final View navigation = mActivity.findViewById(R.id.hw_bottom_navigation_view);
        if (navigation != null && navigation.getParent() instanceof AllInOneFragmentLayout) {
            ((AllInOneFragmentLayout) navigation.getParent()).updateButtomNavigationViewVisible();
        }
    }

    /** In two panes the right pane prompts for a conversation until one is opened. */
    public void updateConversationPanel() {
        setSelectEmailPromptVisibility(isTwoPane() && mCurrentConversation == null ? View.VISIBLE : View.GONE);
    }

    /** An empty chat list leaves nothing to show in the right pane. */
    public void handleEmptyChatListIfNeeded() {
        if (mConversationListCursor != null && mConversationListCursor.getCount() == 0) {
            mCurrentConversation = null;
            updateConversationPanel();
        }
    }

    /** The list scrolled away from the top: offer a "to top" action with the unread count. */
    public void onToTopVisible(final ActionableToastBar.ActionClickedListener listener, int unreadCount) {
        final ActionableToastBar toastBar = getToastBar();
        if (toastBar == null) {
            return;
        }
        if (unreadCount > 0 && listener != null) {
            toastBar.setOnClickListener(v -> {
                toastBar.setVisibility(View.GONE);
                listener.onActionClicked(mActivity);
            });
            toastBar.setVisibility(View.VISIBLE);
        } else {
            toastBar.setVisibility(View.GONE);
        }
    }

    /** The selection actions shown in the toolbar on a tablet. */
    public SelectedConversationsActionMenu getCabActionMenuForPad() {
        if (mCabActionMenu == null && mFolder != null) {
            mCabActionMenu = new SelectedConversationsActionMenu();
        }
        return mCabActionMenu;
    }

    /** Lets the user choose how the folder shown is sorted (date, sender, unread first...). */
    public void createSortTypeChooseDialog() {
        if (mFolder == null) {
            return;
        }
        final android.net.Uri uri = mFolder.folderUri.fullUri;
        SortCallback.sController = new java.lang.ref.WeakReference<>(this);
        SortTypeChooseDialog.newInstance(SortCursorManager.getValidateTypesByMailboxType(mFolder.type, uri),
                SortCursorManager.getSortTypeByFolderType(mContext, mFolder.type, uri),
                new SortCallback(mFolder.type, uri), 0)
                .show(mActivity.getFragmentManager(), "SortTypeChooseDialog");
    }

    /** Stores the sort chosen for a folder type and reloads the list shown. */
    private static class SortCallback implements SortTypeChooseDialog.Callback {
        public static final Creator<SortCallback> CREATOR = new Creator<SortCallback>() {
            @Override
            public SortCallback createFromParcel(android.os.Parcel in) {
                return new SortCallback(in.readInt(), in.readParcelable(android.net.Uri.class.getClassLoader()));
            }

            @Override
            public SortCallback[] newArray(int size) {
                return new SortCallback[size];
            }
        };

        /** The controller of the screen showing the dialog. */
        private static java.lang.ref.WeakReference<EmailModuleController> sController;

        private final int mFolderType;
        private final android.net.Uri mFolderUri;

        SortCallback(int folderType, android.net.Uri folderUri) {
            mFolderType = folderType;
            mFolderUri = folderUri;
        }

        @Override
        public void onSortTypeSelected(int dialogType, int sortType) {
            final EmailModuleController controller = sController == null ? null : sController.get();
            if (controller != null && SortCursorManager.getInstance().changeSortMode(controller.mContext,
                    sortType, mFolderType, mFolderUri)) {
                controller.refreshConversationList();
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(android.os.Parcel dest, int flags) {
            dest.writeInt(mFolderType);
            dest.writeParcelable(mFolderUri, flags);
        }
    }
}
