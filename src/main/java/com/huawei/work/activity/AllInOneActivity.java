/*
 * Hosts the mail UI as one activity: it builds a one-tab AllInOneFragmentLayout, wraps it in an
 * AllInOneContainer with a left pane (0) and a right pane (1), and forwards lifecycle,
 * configuration, back and result events to an EmailModule. onCreate resolves the start intent,
 * builds the layout and module, and restores the selected pane. When the intent carries
 * relogin_tag, it then creates a SetupDataFragment and a re-login dialog for the account id the
 * intent names. The account-check callbacks and the request-code-10000 activity result later read
 * the same mReLoginAccountId and mSetupData to save credentials. On foldable screens, a content
 * observer on a per-package split setting raises a flag that onResume acts on; window fold flags
 * are added in onResume and cleared in onPause and onStop.
 */
package com.huawei.work.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.android.baseutils.LogUtils;
import com.android.email.NotificationController;
import com.android.email.PetalMailHelper;
import com.android.email.Preferences;
import com.android.email.activity.setup.AccountCheckSettingsFragment;
import com.android.email.activity.setup.AccountSettings;
import com.android.email.activity.setup.AccountSetupFinal;
import com.android.email.activity.setup.CheckSettingsErrorDialogFragment;
import com.android.email.activity.setup.CheckSettingsProgressDialogFragment;
import com.android.email.activity.setup.SetupDataFragment;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.IntentUtilities;
import com.android.mail.browse.HwCustMessageInviteView;
import com.android.mail.browse.MessageInviteView;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.android.mail.ui.ViewMode;
import com.android.mail.utils.CurvedSideAdaptUtils;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.PermissionUtils;
import com.android.mail.utils.Utils;
import com.huawei.android.app.HwFragmentContainer;
import com.huawei.email.R;
import com.huawei.email.activity.ChatGuideActivity;
import com.huawei.email.activity.setup.ReLoginDialog;
import com.huawei.email.activity.setup.ReLoginHelper;
import com.huawei.email.utils.ClonePreferenceHelper;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.FoldableScreenHelper;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailmdm.MdmPolicyManager;
import com.huawei.mail.api.PetalMailApi;
import com.huawei.mail.api.response.PetalMailResponse;
import com.huawei.mail.api.response.SignInResponse;
import com.huawei.mail.utils.RbranchBugInMultiWindowMode;
import com.huawei.pluginresources.LanguageInstallHelper;
import com.huawei.work.email.EmailConversationListFragment;
import com.huawei.work.email.EmailModule;

import huawei.android.widget.HwBottomNavigationView;

import java.util.ArrayList;

/**
 * This class handle all the fragment and the fragment layout
 */

public class AllInOneActivity extends Activity implements HwBottomNavigationView.BottemNavListener,
        SetupDataFragment.SetupDataContainer, AccountCheckSettingsFragment.Callback,
        CheckSettingsErrorDialogFragment.Callback, CheckSettingsProgressDialogFragment.Callback,
        PermissionUtils.InterPermissionHandlerSetGet {
    private static final String TAG = "AllInOneActivity";

    /**
     * Tabs for the bottom navigation. initTabItems appends to this list on each initFragment call,
     * so index 0 is the email tab that handleBottomItemSeleted checks for.
     */
    private ArrayList<TabItem> tabItems = new ArrayList<TabItem>();

    /**
     * Dialog for the account in mReLoginAccountId. It stays null until showReLoginDialog builds
     * one, and onDestroy sets it back to null after dismissing a visible dialog.
     */
    private ReLoginDialog mReLoginDialog;

    /**
     * Setup data for the re-login flow. It is added to the fragment manager under tag setupData,
     * so onCreate can find it again after recreation. getSetupData hands it to the setup fragments
     * and dialogs.
     */
    private SetupDataFragment mSetupData;

    /**
     * Account being re-logged in. -1 means none, and showReLoginDialog does nothing while the
     * field holds that value.
     */
    private long mReLoginAccountId = -1L;

    /**
     * Fetched lazily by isNeedShowLockTaskEscapeMessage the first time it is needed, then reused.
     */
    private ActivityManager mActivityManager;

    /**
     * Receives the forwarded lifecycle, configuration, back and activity-result events. onCreate
     * creates it before initFragment because the layout is built with it.
     */
    private EmailModule mEmailModule;

    private AllInOneFragmentLayout mAllInOneFragmentLayout;

    /**
     * Pane container. The code casts it to HwFragmentContainer to read the column count and to get
     * or set the selected pane, where 0 is the left pane and 1 the right.
     */
    private AllInOneContainer mContainer;

    private FrameLayout mFrameLayout;

    /**
     * Only SplitContentObserver sets this, and nothing here resets it. Once it is true, every
     * later onResume lays the panes out again and updates the extend or back icon.
     */
    private boolean mIsSplitSwitchChanged = false;

    /**
     * Records whether mSplitContentObserver was registered, so onDestroy unregisters only what
     * initFragment registered.
     */
    private boolean mHasRegisterSplitObserver = false;

    private SplitContentObserver mSplitContentObserver;

    /**
     * Helper returned by RbranchBugInMultiWindowMode.assistActivity for this activity and layout.
     * finish calls exitAssistActivity on it when it is not null.
     */
    private RbranchBugInMultiWindowMode mRbranchBugInMultiWindowMode;

    /**
     * Stored by setPermissionGrantedHandler and returned unchanged by getPermissionGrantedHandler
     * for PermissionUtils to use.
     */
    private PermissionUtils.InterPermissionGrantedHandler mPermissionGrantedHandler;

    /**
     * Configuration as of the last resume or configuration change. It is passed as the old
     * configuration to prepareFoldAnimation, and clearFoldFlags sets it to null on foldable
     * screens.
     */
    private Configuration mCurrentConfig;

    /**
     * The matcher we'll use to load this activity.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Only authority ui.email.android.com with path view/mailbox matches, with code 1, and
        // handleIntent compares against that code. Every other URI gives NO_MATCH and leaves the
        // intent as it is.
        URI_MATCHER.addURI("ui.email.android.com",
                "view/mailbox",
                1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Startup state is recorded first, ahead of super.onCreate and all layout work.
        checkStartupStatus();
        EmailProvider.setIsNeedKillSelf(false);

        super.onCreate(savedInstanceState);

        // When the guide-page preference equals 1, the chat guide activity opens instead and this
        // activity ends before any layout or module is created. The null checks in onDestroy and
        // onConfigurationChanged cover that case.
        if (Preferences.getPreferences(this).getFirstEnterGuidePage() == 1) {
            startActivity(new Intent(this, ChatGuideActivity.class));
            finish();
            return;
        }

        NotchAdapterUtils.adaptNotchScreenCommon(this);
        // for curved screen setting
        CurvedSideAdaptUtils.setDisplaySideModeAlways(getWindow());
        setContentView(R.layout.all_in_one_layout);
        mFrameLayout = (FrameLayout) findViewById(R.id.all_in_one_root_view);

        // Any exception while reading the intent or building the module finishes the activity.
        // BadParcelableException and RuntimeException are caught first only so each is logged with
        // its own message.
        try {
            Intent intent = getIntent();
            // handleIntent may replace the activity's intent with a folder view intent through
            // setIntent. The local variable still holds the original intent, and
            // showReLoginDialogIfNeed reads that one.
            handleIntent(intent);

            // Order matters: the module must exist before initFragment hands it to
            // AllInOneFragmentLayout, and the layout must exist before updateViewFitsSystemWindows
            // calls isTwoPane on it.
            mEmailModule = new EmailModule(this);
            initFragment();
            updateViewFitsSystemWindows();
            mEmailModule.onCreate(savedInstanceState);

            // On recreation, the fragment manager re-adds the setupData fragment, and it is
            // attached to mSetupData again here because the field itself is not saved.
            if (savedInstanceState != null) {
                final android.app.Fragment fragment = getFragmentManager().findFragmentByTag("setupData");
                if (fragment instanceof SetupDataFragment) {
                    mSetupData = (SetupDataFragment) fragment;
                } else {
                    LogUtils.warn(TAG, "onCreate fragment not expect");
                }

                // When in single pane and the saved position is the right container,
                // show the right container again.
                if (((HwFragmentContainer) mContainer).getColumnsNumber() == 1
                        && savedInstanceState.getInt("selectedContainer", 0) == 1) {
                    hideLeftAndShowRightContainer();
                }
            }
            // Runs after the restore step, so a relogin_tag intent replaces any restored
            // SetupDataFragment in mSetupData with a freshly built one.
            showReLoginDialogIfNeed(intent);
        } catch (BadParcelableException e) {
            LogUtils.error(TAG, "onCreate->getBooleanExtra, BadParcelableException ", e);
            this.finish();
        } catch (RuntimeException e) {
            LogUtils.error(TAG, "onCreate->RuntimeException: ", e);
            this.finish();
        } catch (Exception e) {
            LogUtils.error(TAG, "onCreate Unkown exception");
            this.finish();
        }
        // Runs even after the catch blocks above have finished the activity, but not on the
        // guide-page return.
        PetalMailHelper.getInstance().initPetalMailApi();
    }

    /**
     * On tablets in two-pane mode, lay the content out under a transparent status bar.
     */
    private void updateViewFitsSystemWindows() {
        // Phones, and tablets showing one pane, keep the default system UI flags and status bar.
        if (!Utils.isTabletDevice() || !isTwoPane()) {
            return;
        }
        if (mFrameLayout == null) {
            LogUtils.info(TAG, "updateViewFitsSystemWindows->mFrameLayout is null");
            return;
        }
        // The dark theme leaves out the light-status-bar flag so status icons stay light. Other
        // themes ask for dark icons over the transparent bar.
        if (HwUtils.isDartTheme(this)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Called after the full-screen layout flag is set, so content laid out under the status
        // bar shows through it.
        updateSystemBarColor();
    }

    private void updateSystemBarColor() {
        Window window = this.getWindow();
        if (window == null) {
            LogUtils.info(TAG, "updateSystemBarColor->get window is null");
            return;
        }
        // The translucent-status flag has to be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set
        // for setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtils.info(TAG, "onNewIntent");
        super.onNewIntent(intent);
        if (intent != null) {
            try {
                // Only re-login intents are handled here. Other new intents are ignored, and
                // getIntent is not updated with the new one.
                boolean needRelogin = intent.getBooleanExtra("relogin_tag", false);
                if (needRelogin) {
                    long id = intent.getLongExtra("relogin.account_id", -1);
                    // Example: with mReLoginAccountId 5, an intent for id 5 shows the existing
                    // dialog again if it is hidden, while id 7 dismisses it and builds a new one
                    // for 7. A missing id reads as -1; when that differs from the current id, the
                    // old dialog is dismissed and showReLoginDialog then does nothing.
                    if (mReLoginAccountId == id) {
                        showReLoginDialogWithSameAccount();
                    } else {
                        showReLoginDialogWithChangeAccount(id);
                    }
                }
            } catch (BadParcelableException e) {
                LogUtils.error(TAG, "onNewIntent->getBooleanExtra, BadParcelableException ", e);
            } catch (RuntimeException e) {
                LogUtils.error(TAG, "onNewIntent->RuntimeException: ", e);
            } catch (Exception e) {
                LogUtils.error(TAG, "onNewIntent Unkown exception");
            }
        }
    }

    /**
     * show ReLogin Dialog With Same Account
     *
     */
    private void showReLoginDialogWithSameAccount() {
        if (mReLoginDialog != null) {
            boolean isShown = false;
            Dialog dialog = mReLoginDialog.getDialog();
            if (dialog != null) {
                isShown = dialog.isShowing();
            }
            LogUtils.info(TAG, "showReLoginDialogWithSameAccount->ReLoginDialog isShown: " + isShown
                    + "getIsRelogin: " + ReLoginDialog.getIsRelogin());
            // The dialog is shown again only when it is not visible and ReLoginDialog reports no
            // re-login in progress. The login-failed notification for the account is cancelled in
            // the same branch.
            if (!isShown && !ReLoginDialog.getIsRelogin()) {
                HwUtils.showFragment(getFragmentManager(), mReLoginDialog, "loginwarning");
                NotificationController controller = NotificationController.getInstance(this);
                if (controller != null) {
                    controller.cancelLoginFailedNotification(mReLoginAccountId);
                }
            }
        } else {
            LogUtils.info(TAG, "showReLoginDialogWithSameAccount->mReLoginDialog is null,do nothing.");
        }
    }

    /**
     * show ReLogin Dialog With Changed Account
     *
     * @param accountID  accountID
     */
    private void showReLoginDialogWithChangeAccount(long accountID) {
        if (mReLoginDialog != null) {
            Dialog dialog = mReLoginDialog.getDialog();
            if (dialog != null) {
                LogUtils.info(TAG, "showReLoginDialogWithChangeAccount dismiss dialog");
                // Dismisses the visible dialog for the previous account before the id is switched
                // and a dialog for the new account is built.
                dialog.dismiss();
            }
        }
        mReLoginAccountId = accountID;
        showReLoginDialog();
    }

    /**
     * show ReLogin Dialog
     *
     */
    private void showReLoginDialog() {
        if (mReLoginAccountId != -1L) {
            // A missing account, or a missing receive host auth further down, finishes the whole
            // activity instead of showing a dialog.
            Account account = ReLoginHelper.buildAccount(this, mReLoginAccountId);
            if (account == null) {
                // if account = null ,then close it.
                LogUtils.warn(TAG, "account is null, just finish.");
                finish();
                return;
            } else {
                // The fragment is given the account and its stored receive password and address
                // before it is added, so the dialog built from it starts with them.
                mSetupData = new SetupDataFragment();
                mSetupData.setFlowMode(3);
                mSetupData.setAccount(account);
                HostAuth hostAuth = account.mHostAuthRecv;
                if (hostAuth == null) {
                    // if hostAuth = null ,then close it.
                    LogUtils.warn(TAG, "hostAuth is null, no hostAuth, just finish.");
                    finish();
                    return;
                }
                mSetupData.setPassword(hostAuth.mPassword);
                mSetupData.setHostAuthRecvAddr(hostAuth.mAddress);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // Added without a view under tag setupData, the tag onCreate looks up after
                // recreation. The commit is asynchronous, so the fragment is attached later.
                fragmentTransaction.add(mSetupData, "setupData");
                fragmentTransaction.commit();
                mReLoginDialog = ReLoginDialog.getInstance(mSetupData);
                LogUtils.info(TAG, "relogin dialog: show");
                HwUtils.showFragment(getFragmentManager(), mReLoginDialog, "loginwarning");
            }
            // Cancels the login-failed notification for the account once a dialog is shown. It is
            // not reached when the account or host auth is missing, because those paths return.
            final NotificationController controller = NotificationController.getInstance(this);
            if (controller != null) {
                controller.cancelLoginFailedNotification(mReLoginAccountId);
            }
        }
    }

    /**
     * show ReLogin Dialog If need
     *
     * @param intent  intent
     */
    private void showReLoginDialogIfNeed(Intent intent) {
        if (intent != null && intent.getBooleanExtra("relogin_tag", false)) {
            // Reads -1 when the id extra is absent, which showReLoginDialog treats as no account.
            mReLoginAccountId = intent.getLongExtra("relogin.account_id", -1);
            LogUtils.info(TAG, "showReLoginDialogIfNeed->mReLoginAccountId: " + mReLoginAccountId);
            showReLoginDialog();
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        LogUtils.info(TAG, "handleIntent->action:" + intent.getAction());
        // The settings-entry action opens account settings when a default account exists.
        // Otherwise it starts account setup if MDM policy allows adding accounts, or shows a toast
        // if not. The activity finishes in every case.
        if ("com.android.email.activity.setup.EMAIL_SETTING_ENTRY".equals(intent.getAction())) {
            if (Account.getDefaultAccountId(this) != -1L) {
                startActivity(new Intent(this, AccountSettings.class));
            } else if (MdmPolicyManager.getInstance().allowToAddAccount()) {
                AccountSetupFinal.actionSetupFinal(this, true);
            } else {
                HwUtils.showToastShort(getApplicationContext(), R.string.mdm_prohibits_add_account);
            }
            // Only this method returns here; onCreate still goes on to build the module and layout
            // after finish has been requested.
            finish();
            return;
        }
        final Uri data = intent.getData();

        // check for a mailbox URI
        if (data != null && URI_MATCHER.match(data) == 1) {
            // extract the mailbox id from the intent
            final long mailboxId = IntentUtilities.getMailboxIdFromIntent(intent);

            final Mailbox mailbox = Mailbox.restoreMailboxWithId(this, mailboxId);
            if (mailbox == null) {
                LogUtils.error(TAG, "unable to restore mailbox");
            } else {
                Intent newIntent = getViewIntent(mailbox.mAccountKey, mailboxId);
                if (newIntent != null) {
                    setIntent(newIntent);
                }
            }
        }
    }

    private Intent getViewIntent(long accountId, long mailboxId) {
        final ContentResolver contentResolver = getContentResolver();

        // Loads the UI account row. An empty cursor leaves account null, and that null is still
        // passed on to createViewFolderIntent.
        final Cursor accountCursor = contentResolver.query(EmailProvider.uiUri("uiaccount", accountId),
                UIProvider.ACCOUNTS_PROJECTION_NO_CAPABILITIES, null, null, null);
        if (accountCursor == null) {
            LogUtils.error(TAG, "Null account cursor for mAccountId %d", accountId);
            return null;
        }

        com.android.mail.providers.Account account = null;
        try {
            if (accountCursor.moveToFirst()) {
                account = new com.android.mail.providers.Account(accountCursor);
            }
        } finally {
            accountCursor.close();
        }

        // Folder lookup. Unlike the account, a null cursor or a missing folder row makes the
        // method return null.
        final Cursor folderCursor = contentResolver.query(EmailProvider.uiUri("uifolder", mailboxId),
                UIProvider.FOLDERS_PROJECTION,
                null, null, null);

        if (folderCursor == null) {
            LogUtils.error(TAG, "Null folder cursor for account %d, mailbox %d", accountId,
                    mailboxId);
            return null;
        }

        Folder folder = null;
        try {
            if (folderCursor.moveToFirst()) {
                folder = new Folder(folderCursor);
            } else {
                LogUtils.error(TAG, "Empty folder cursor for account %d, mailbox %d",
                        accountId, mailboxId);
                return null;
            }
        } finally {
            folderCursor.close();
        }

        // folder is non-null here because the empty-cursor case already returned inside the try,
        // with finally still closing the cursor.
        return Utils.createViewFolderIntent(this, folder.folderUri.fullUri, account);
    }

    /**
     * check startup status
     *
     */
    private void checkStartupStatus() {
        LogUtils.info(TAG, "checkStartupStatus->");
        // On a startup launch, the application-created and trim-memory flags are cleared and the
        // start time is stamped with the current wall-clock time in milliseconds.
        if (HwUtils.isStartup()) {
            LogUtils.info(TAG, "checkStartupStatus->it is startup;setStartTime;");
            HwUtils.setIsApplicationCreate(false);
            HwUtils.setIsTrimMemoryComplete(false);
            HwUtils.setStartTime(System.currentTimeMillis());
        }
    }

    private void initTabItems() {
        // Only the email tab exists, so it takes position 0 in the bottom navigation view.
        TabItem tabItemEmail = new TabItem("email", R.drawable.ic_email);
        tabItems.add(tabItemEmail);
    }

    private void initFragment() {
        FragmentManager fragmentManager = getFragmentManager();

        initTabItems();
        mAllInOneFragmentLayout = new AllInOneFragmentLayout(this, tabItems, mEmailModule);
        // The container wraps the layout just built and is given the activity's FragmentManager.
        // Every later pane switch and column query goes through it.
        mContainer = new AllInOneContainer(this, mAllInOneFragmentLayout, fragmentManager);
        if (mFrameLayout != null) {
            mFrameLayout.addView(mAllInOneFragmentLayout);
        }
        // The actionable toast row is inflated straight into the root frame after the panes, so it
        // is drawn above them. E-ink devices get their own row layout.
        getLayoutInflater().inflate(HwUtils.isEink() ? R.layout.actionable_toast_row_eink
                : R.layout.actionable_toast_row, mFrameLayout);
        // Must run after mContainer is set, because it reads the left and right pane layouts from
        // the container.
        setAllInOneFragmentLayoutTopPadding();

        mAllInOneFragmentLayout.setBottomNavigationViewListener(this);
        mAllInOneFragmentLayout.setDefaultBottomNavigationView(0);

        if (FoldableScreenHelper.isFoldableScreen()) {
            LogUtils.info(TAG, "initFragment->register SplitContentObserver");
            // The observer has no handler and watches descendant URIs too. The key is
            // prefix_split_ followed by the email package name.
            mSplitContentObserver = new SplitContentObserver(null, this);
            String split_setting_key = "prefix_split_" + HwUtils.getEmailPackageName();
            getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor(split_setting_key), true,
                    mSplitContentObserver);
            mHasRegisterSplitObserver = true;
        }
        // Created last, once the layout exists, and released again in finish.
        mRbranchBugInMultiWindowMode = RbranchBugInMultiWindowMode.assistActivity(this,
                mAllInOneFragmentLayout);
    }

    /**
     * Reselecting the current tab does nothing.
     */
    @Override
    public void onBottemNavItemReselected(MenuItem item, int position) {
    }

    @Override
    public void onBottemNavItemSelected(MenuItem item, int position) {
        handleBottomItemSeleted(position);
    }

    @Override
    public void onBottemNavItemUnselected(MenuItem item, int position) {
    }

    private void handleBottomItemSeleted(int position) {
        // Position 0 is the email tab, and other positions are ignored. A missing module or list
        // fragment only logs and leaves the left pane unchanged.
        if (position == 0) {
            EmailConversationListFragment emailConversationListFragment = mEmailModule != null
                    ? mEmailModule.getController().getEmailConversationListFragment() : null;
            if (emailConversationListFragment == null) {
                LogUtils.warn(TAG, "handleBottomItemSeleted case Email nextFragment == null");
                return;
            }
            mContainer.switchLeftFragment(emailConversationListFragment, null);

        }
    }

    /**
     * In one column, the right pane is selected and the layout refreshed before the swap, so the
     * new fragment lands in the pane being shown; animation is enabled unless
     * Utils.getIsEnterFromFa is true. In two columns only the swap and the navigation visibility
     * update run.
     */
    public void switchRightFragment(Fragment fragment, String tag, Fragment oldfragment) {
        // single pane switch mode
        if (((HwFragmentContainer) mContainer).getColumnsNumber() == 1) {
            if (!Utils.getIsEnterFromFa()) {
                mAllInOneFragmentLayout.setAnimationEnable();
            }
            ((HwFragmentContainer) mContainer).setSelectedContainer(1);
            ((HwFragmentContainer) mContainer).refreshFragmentLayout();
        }
        mContainer.switchRightFragment(fragment, tag, oldfragment);
        mContainer.updateButtomNavigationViewVisible();
    }

    /**
     * Select the left container; in single pane also refresh the layout to show it
     *
     */
    public void hideRightAndShowLeftContainer() {
        ((HwFragmentContainer) mContainer).setSelectedContainer(0);
        // Back to the list ends full screen, so in two-pane both columns show again.
        if (mEmailModule.getController().isCurrentFullScreenMode()) {
            mEmailModule.getController().changeFullScreenAndUpdateActionbar(false);
        }
        if (((HwFragmentContainer) mContainer).getColumnsNumber() == 1) {
            mAllInOneFragmentLayout.setAnimationEnable();
            ((HwFragmentContainer) mContainer).refreshFragmentLayout();
            // Colour 0 is fully transparent, which clears the toolbar colour that
            // hideLeftAndShowRightContainer gives the navigation bar in one column.
            setNavigationBarColor(0);
        }
        mContainer.updateButtomNavigationViewVisible();
    }

    /**
     * hide Left Container And Show Right Container when single pane
     *
     */
    public void hideLeftAndShowRightContainer() {
        if (((HwFragmentContainer) mContainer).getColumnsNumber() == 1) {
            if (!Utils.getIsEnterFromFa()) {
                mAllInOneFragmentLayout.setAnimationEnable();
            }
            ((HwFragmentContainer) mContainer).setSelectedContainer(1);
            mAllInOneFragmentLayout.refreshFragmentLayout();
            // In one column, the navigation bar takes the toolbar background colour while the
            // right pane is shown. In two columns only the selected pane changes.
            setNavigationBarColor(getResources().getColor(R.color.toolbar_bg));
        } else {
            ((HwFragmentContainer) mContainer).setSelectedContainer(1);
        }
        mContainer.updateButtomNavigationViewVisible();
    }

    /**
     * Get the current selected container
     *
     * @return the current selected container
     */
    public int getSelectedContainer() {
        return ((HwFragmentContainer) mContainer).getSelectedContainer();
    }

    /**
     * Set the current selected container to the left container
     *
     */
    public void setSelectedLeftContainer() {
        ((HwFragmentContainer) mContainer).setSelectedContainer(0);
    }

    /**
     * Set the current selected container to the right container
     *
     */
    public void setSelectedRightContainer() {
        ((HwFragmentContainer) mContainer).setSelectedContainer(1);
    }

    /**
     * Get the email module
     *
     * @return the email module
     */
    public EmailModule getEmailModule() {
        return mEmailModule;
    }

    @Override
    public SetupDataFragment getSetupData() {
        return mSetupData;
    }

    @Override
    public void onCheckSettingsComplete() {
        LogUtils.info(TAG, "onCheckSettingsComplete.");
    }

    @Override
    public void onCheckSettingsSecurityRequired(String serverInfo) {
        LogUtils.info(TAG, "onCheckSettingsSecurityRequired.");
    }

    @Override
    public void onCheckSettingsError(int reason, String errorMessage, String protocol,
            String errorCondition) {
        // The check fragment and its progress dialog are removed before the error dialog is built.
        // The dialog is skipped while the activity is finishing.
        dismissCheckSettingsFragment();
        if (!isFinishing()) {
            final android.app.DialogFragment f = CheckSettingsErrorDialogFragment.newInstance(reason,
                    errorMessage, protocol, errorCondition);
            HwUtils.showFragment(getFragmentManager(), f, "CheckSettingsErrorDialog");
        }
    }

    @Override
    public void onCheckAcceptAllCertificates() {
        // Nothing for AllInOne.
    }

    private void dismissCheckSettingsFragment() {
        // Both fragments are looked up by tag and removed in one transaction. The same helper
        // serves the error, re-login and cancel callbacks.
        Fragment checkSettingFragment = getFragmentManager().findFragmentByTag(
                "AccountCheckSettingsFragment");
        Fragment progressDialogFragment = getFragmentManager().findFragmentByTag(
                "CheckProgressDialog");
        getFragmentManager().beginTransaction().remove(checkSettingFragment).remove(
                progressDialogFragment).commit();
    }

    @Override
    public void onCheckSettingsAutoDiscoverComplete(int result) {
        // Nothing for AllInOne.
        LogUtils.info(TAG, "onAutoDiscoverComplete->do nothing. -easautodiscover-");
    }

    @Override
    public void onCheckSettingsReloginComplete(int result) {
        dismissCheckSettingsFragment();
        // Result 0 means success. On success the edited account and host auths are saved and the
        // AccountManager password is blanked on a parallel async task. Any other value shows the
        // login-failed notification for the setup account.
        boolean isResultOk = result == 0;
        LogUtils.info(TAG, "onCheckSettingsReloginComplete->isResultOk=" + isResultOk);
        if (isResultOk) {
            EmailAsyncTask.runAsyncParallel(new Runnable() {
                @Override
                public void run() {
                    final Context context = AllInOneActivity.this;
                    // The database save runs before the AccountManager update, and both read the
                    // account held by mSetupData.
                    saveSettingsAfterEdit();
                    com.android.emailcommon.provider.Account account = null;
                    account = mSetupData.getAccount();
                    if (account != null) {
                        updatePasswordInAccountManage(context, account);
                    }
                }
            });
        } else {
            final NotificationController controller = NotificationController.getInstance(this);
            if (controller != null) {
                LogUtils.warn(TAG,
                        "reportProgress->showLoginFailedNotification, mAccount.mId = "
                                + mSetupData.getAccount().mId);
                controller.showLoginFailedNotification(mSetupData.getAccount().mId);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys outside the handled set, or any key while the activity displays on itself, go
        // straight to the default handling. handleKeyEvent also delegates to super.onKeyUp, so
        // both branches give the same result.
        if (Utils.isDisplayOnSelf(this) || !isKeyEventShouldHandled(keyCode)) {
            return super.onKeyUp(keyCode, event);
        }
        return handleKeyEvent(keyCode, event);
    }

    private boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Save the account and its host auths after a successful re-login.
     */
    private void saveSettingsAfterEdit() {
        // Updates the account row, then the receive host auth, then the send host auth, each from
        // its own content values. A failure at any step, including a null host auth, is logged and
        // skips the remaining updates.
        try {
            Account account = mSetupData.getAccount();
            LogUtils.debug(TAG, "saveSettingsAfterEdit->update account. accountId:" + account.mId
                    + " ;cv.size:" + account.toContentValues().size());
            account.update(this, account.toContentValues());
            LogUtils.debug(TAG, "saveSettingsAfterEdit->update hostauth mHostAuthRecv. mHostAuthRecvId:"
                    + account.mHostAuthRecv.mId);
            account.mHostAuthRecv.update(this, account.mHostAuthRecv.toContentValues());
            LogUtils.debug(TAG, "saveSettingsAfterEdit->update hostauth mHostAuthSend. mHostAuthSendId:"
                    + account.mHostAuthSend.mId);
            account.mHostAuthSend.update(this, account.mHostAuthSend.toContentValues());
        } catch (Exception e) {
            LogUtils.warn(TAG, "saveSettingsAfterEdit exception");
        }
    }

    private static void updatePasswordInAccountManage(final Context context, Account account) {
        LogUtils.debug(TAG, "updatePasswordInAccountManage ");
        try {
            // The receive host auth is restored from the database by key only to pick the
            // AccountManager type: Exchange accounts map to com.android.email.exchange, all others
            // to com.android.email, with the email address as the account name. A missing host
            // auth leaves AccountManager untouched.
            HostAuth hostAuth = HostAuth.restoreHostAuthWithId(context,
                    account.mHostAuthKeyRecv);
            if (hostAuth == null) {
                return;
            }
            String emailAddress = account.mEmailAddress;
            String accountType = hostAuth.isEasAccount() ?
                    "com.android.email.exchange" : "com.android.email";
            android.accounts.Account androidAccount = new android.accounts.Account(emailAddress,
                    accountType);
            LogUtils.debug(TAG, "updatePasswordInAccountManage->"
                    + "set empty password in accountmanager.");
            // An empty string is stored as the password of that system account. Exceptions from
            // the lookup or from AccountManager are logged and swallowed.
            AccountManager.get(context).setPassword(androidAccount, "");
        } catch (Exception e) {
            LogUtils.warn(TAG, "updatePasswordInAccountManage Unknown exception");
        }
    }

    @Override
    public void onCheckSettingsErrorDialogEditCertificate() {
        LogUtils.info(TAG, "onCheckSettingsErrorDialogEditCertificate");
    }

    @Override
    public void onCheckSettingsErrorDialogEditSettings() {
        LogUtils.info(TAG, "onCheckSettingsErrorDialogEditSettings");
    }

    @Override
    public void onCheckSettingNoHWPermissionError() {
        HwUtils.callAnymailAndFinish(this);
    }

    @Override
    public void onBackPressed() {
        // Trace: when entered from global search, voice search or Fa, only the global-search flag
        // is cleared here and the module and task-root checks are skipped. The voice and Fa flags
        // are then handled below, each clearing itself and finishing the affinity. Otherwise the
        // module may consume back first, and an activity that is not the task root uses the
        // default back.
        if (Utils.getIsEnterFromGlobalSearch() || Utils.getIsEnterFromHiVoiceSearch()
                || Utils.getIsEnterFromFa()) {
            Utils.setIsEnterFromGlobalSearch(false);
        } else {
            if (mEmailModule.onBackPressed()) {
                LogUtils.debug(TAG, "onBackPressed->mController ture");
                return;
            }
            if (!isTaskRoot()) {
                LogUtils.debug(TAG, "onBackPressed->isTaskRoot false or search, super.onBackPressed()");
                super.onBackPressed();
                return;
            }
        }
        if (Utils.getIsEnterFromHiVoiceSearch()) {
            Utils.setIsEnterFromHiVoiceSearch(false);
            finishAffinity();
            return;
        }
        if (Utils.getIsEnterFromFa()) {
            Utils.setIsEnterFromFa(false);
            finishAffinity();
            return;
        }
        // A task root is moved to the background instead of being destroyed. If that fails, lock
        // task mode shows an escape message in place of the default back handling.
        if (!moveTaskToBack(false)) {
            LogUtils.debug(TAG, "onBackPressed->moveTaskToBack false, super.onBackPressed()");
            if (isNeedShowLockTaskEscapeMessage()) {
                showLockTaskEscapeMessage();
            } else {
                super.onBackPressed();
            }
        }
    }

    private boolean isNeedShowLockTaskEscapeMessage() {
        if (mActivityManager == null) {
            mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        }
        return isTaskRoot() && mActivityManager.isInLockTaskMode();
    }

    /**
     * set AllInOneFragmentLayout Top Padding for screen adaption
     *
     */
    private void setAllInOneFragmentLayoutTopPadding() {
        Utils.updateToolbarTopPadding(this, mAllInOneFragmentLayout);

        // On tablets outside PC mode, the status-bar padding moves. In two panes each pane is
        // padded and the outer layout is not; in one pane the outer layout is padded and the panes
        // are set to 0. With a big font scale the padding is the status bar height instead of the
        // layout's current top padding.
        if (Utils.isTabletDevice() && !Utils.isPcMode()) {
            int topPadding = mAllInOneFragmentLayout.getPaddingTop();
            if (Utils.isBigFontScale()) {
                topPadding = Utils.getStatusBarHeight(this);
            }
            final FrameLayout rightContainer = ((HwFragmentContainer) mContainer).getRightLayout();
            final FrameLayout leftContainer = ((HwFragmentContainer) mContainer).getLeftLayout();
            if (isTwoPane()) {
                Utils.updateViewTopPadding(this, mAllInOneFragmentLayout, 0);
                Utils.updateViewTopPadding(this, leftContainer, topPadding);
                Utils.updateViewTopPadding(this, rightContainer, topPadding);
            } else {
                Utils.updateViewTopPadding(this, mAllInOneFragmentLayout, topPadding);
                Utils.updateViewTopPadding(this, leftContainer, 0);
                Utils.updateViewTopPadding(this, rightContainer, 0);
            }
        }
    }

    /**
     * Returns 0 before the left pane has been laid out.
     */
    public int getLeftFrameLayoutWidth() {
        return ((HwFragmentContainer) mContainer).getLeftLayout().getWidth();
    }

    /**
     * for folding animation
     *
     * @param displayRate displayRate
     */
    public void changeDisplayRate(float displayRate) {
        mAllInOneFragmentLayout.changeDisplayRate(displayRate);
    }

    /** Lays the panes out again, e.g. for full screen. */
    public void refreshFragmentLayout() {
        mAllInOneFragmentLayout.refreshFragmentLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Plugin language resources are updated before the framework handles the change.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
        if (isFinishing() || isDestroyed()) {
            LogUtils.warn(TAG, "onConfigurationChanged activity is already finished");
            return;
        }
        // Both are null if onCreate returned or failed before building them, so only the super
        // call and the resource update run.
        if (mAllInOneFragmentLayout == null || mEmailModule == null) {
            LogUtils.warn(TAG, "onConfigurationChanged mAllInOneFragmentLayout or mEmailModule " +
                    "is null");
            return;
        }
        mAllInOneFragmentLayout.refreshFragmentLayout();
        setAllInOneFragmentLayoutTopPadding();
        // The fold animation is prepared only in a full window that is not in full-screen mode. It
        // compares the configuration stored at the last resume or change with the new one, and the
        // stored one may be null after clearFoldFlags.
        if (!isInMultiWindowMode() && !mEmailModule.getController().isCurrentFullScreenMode()) {
            mAllInOneFragmentLayout.prepareFoldAnimation(mCurrentConfig, newConfig);
        } else {
            LogUtils.debug(TAG, "isInMultiWindowMode or isCurrentFullScreenMode");
        }
        // A copy is stored rather than the passed object, and it becomes the baseline for the next
        // change.
        mCurrentConfig = new Configuration(newConfig);
        mEmailModule.onConfigurationChanged(newConfig);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (isFinishing() || isDestroyed()) {
            LogUtils.warn(TAG, "onMultiWindowModeChanged activity is already finished");
            return;
        }
        if (mEmailModule != null) {
            mEmailModule.onMultiWindowModeChanged(isInMultiWindowMode);
        }
        // Toolbar padding is recomputed for the new window mode even when the module is null.
        Utils.updateToolbarTopPadding(this, mAllInOneFragmentLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The selected pane is saved so onCreate can show the right pane again when it recreates
        // in one-column mode.
        outState.putInt("selectedContainer", ((HwFragmentContainer) mContainer).getSelectedContainer());
        super.onSaveInstanceState(outState);
        mEmailModule.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mEmailModule.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned on the guide-page path or failed before creating the module.
        if (mEmailModule != null) {
            mEmailModule.onDestroy();
        }

        if (mReLoginDialog != null) {
            final Dialog dialog = mReLoginDialog.getDialog();

            if (dialog != null && dialog.isShowing()) {
                LogUtils.info(TAG, "onDestroy dismiss dialog");
                dialog.dismiss();
            }
            mReLoginDialog = null;
        }
        // Unregisters only when initFragment registered the observer, then clears the flag so a
        // second call does nothing.
        if (mHasRegisterSplitObserver) {
            getContentResolver().unregisterContentObserver(mSplitContentObserver);
            mHasRegisterSplitObserver = false;
            mSplitContentObserver = null;
        }
    }

    /**
     * Whether in two panel mode
     *
     * @return is two panel mode
     */
    public boolean isTwoPane() {
        return mAllInOneFragmentLayout.isTwoPane();
    }

    @Override
    public void onCheckSettingsProgressDialogCancel() {
        dismissCheckSettingsFragment();
    }

    @Override
    public void setPermissionGrantedHandler(PermissionUtils.InterPermissionGrantedHandler handler) {
        mPermissionGrantedHandler = handler;
    }

    @Override
    public PermissionUtils.InterPermissionGrantedHandler getPermissionGrantedHandler() {
        return mPermissionGrantedHandler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10000 carries a sign-in response parsed by PetalMailHelper. It is handled
        // here and never reaches the module, whatever the outcome.
        if (requestCode == 10000) {
            PetalMailHelper petalMailHelper = PetalMailHelper.getInstance();
            PetalMailResponse petalretMsg = petalMailHelper
                    .parsePetalMailResponse(PetalMailApi.PetalMailResponseType.SIGN_RESPONSE, data);
            if (petalretMsg == null) {
                LogUtils.error(TAG, "petalMail login fail");
                return;
            }
            LogUtils.info(TAG, "petalMail login retCode " + petalretMsg.getRetCode() + " "
                    + petalretMsg.getErrorMsg());
            // Only resultCode 0 with a SignInResponse that PetalMailHelper accepts goes on to
            // rebuild the re-login account.
            if (resultCode == 0 && (petalretMsg instanceof SignInResponse)) {
                SignInResponse signInResponse = (SignInResponse) petalretMsg;
                if (!PetalMailHelper.isValidSignInResponse(signInResponse)) {
                    return;
                }
                Account petalAccount = ReLoginHelper.buildAccount(HwUtils.getAppContext(),
                        mReLoginAccountId);
                if (petalAccount == null) {
                    LogUtils.error(TAG, "startPetalMailLoginActivity account is null");
                    return;
                }
                // The signed-in address must match the stored address of the re-login account,
                // ignoring case. On a match, the auth data is written into mSetupData and
                // committed through PetalMailHelper.
                if (!signInResponse.getMailAddress()
                        .equalsIgnoreCase(petalAccount.getEmailAddress())) {
                    LogUtils.error(TAG, "startPetalMailLoginActivity silent sign address is different");
                    return;
                }
                petalMailHelper.buildAuthData(mSetupData, signInResponse);
                petalMailHelper.commitSettings(mSetupData);
            }
            return;
        }
        mEmailModule.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.info(TAG, "onRequestPermissionsResult requestCode " + requestCode);
        // Empty or null results stop handling here, so neither the request dialog nor the granted
        // handler runs.
        if (grantResults == null || grantResults.length <= 0) {
            return;
        }
        // When showEmailRequestDialog returns true, the granted handler and the invite check below
        // are skipped.
        if (PermissionUtils.showEmailRequestDialog(this, permissions, grantResults)) {
            return;
        }
        PermissionUtils.handlePermissionGranted(requestCode, this);
        // For request code 300 with the first permission granted, the invite view's delete dialog
        // is shown if that view and its customisation exist in the current layout.
        if (requestCode == 300
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            MessageInviteView view = (MessageInviteView) findViewById(
                    R.id.conversation_message_invite_layout);
            if (view != null) {
                HwCustMessageInviteView moduleCust = view.getMessageInviteViewCust();
                if (moduleCust != null) {
                    moduleCust.showDeleteDialog();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // On foldable screens, the custom fold animation flags are added to the window attributes
        // and written back. clearFoldFlags undoes this in onPause and onStop.
        if (FoldableScreenHelper.isFoldableScreen()) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            mAllInOneFragmentLayout.addOrClearUseCustomFoldAnimation(attributes, "addHwExtFlags");
            getWindow().setAttributes(attributes);
        }
        updateConversationTitleForTalkBack();
        showRequestPermissionDialogIfNeed();
        super.onResume();
        mAllInOneFragmentLayout.updateSplitLineVisible();
        if (mIsSplitSwitchChanged) {
            mAllInOneFragmentLayout.refreshFragmentLayout();
            mEmailModule.getController().updateExtendOrBackIcon();
        }
        // Baseline for the fold-animation comparison in the next onConfigurationChanged.
        mCurrentConfig = new Configuration(getResources().getConfiguration());
    }

    @Override
    protected void onPause() {
        super.onPause();
        clearFoldFlags();
    }

    @Override
    protected void onStop() {
        super.onStop();
        clearFoldFlags();
    }

    private void clearFoldFlags() {
        if (mAllInOneFragmentLayout != null && FoldableScreenHelper.isFoldableScreen()
                && getWindow() != null) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            mAllInOneFragmentLayout.addOrClearUseCustomFoldAnimation(attributes, "clearHwExtFlags");
            getWindow().setAttributes(attributes);
            // Dropping the baseline means a configuration change after pausing or stopping passes
            // null as the old configuration.
            mCurrentConfig = null;
        }
    }

    /**
     * If an Exchange account was flagged, request the calendar and contacts permissions once
     * and clear the flag.
     */
    private void showRequestPermissionDialogIfNeed() {
        if (ClonePreferenceHelper.getHasEasAccount(false)) {
            checkCalenderAndContactPermissions();
            ClonePreferenceHelper.setHasEasAccount(false);
        }
    }

    /**
     * Update TalkBack Title
     */
    private void updateConversationTitleForTalkBack() {
        final ViewMode viewMode = mEmailModule.getController().getViewMode();
        // The conversation title is used only when TalkBack is on, the screen is in portrait, the
        // activity displays on itself and the view mode is conversation. Every other case resets
        // the title to the app name.
        if (AccessibilityUtils.isTalkBackEnable(this)
                && !HwUtils.isOrientationLandscape(getResources())
                && Utils.isDisplayOnSelf(AllInOneActivity.this)
                && viewMode.isConversationMode()) {
            setTitle(getString(R.string.view_conversation));
        } else {
            setTitle(getString(R.string.app_name));
        }
    }

    private void setNavigationBarColor(int color) {
        Window window = getWindow();
        window.setNavigationBarColor(color);
    }

    /**
     * Check the permissions needed for Exchange sync, such as calendar and contacts.
     */
    private void checkCalenderAndContactPermissions() {
        PermissionUtils.checkPermissions(this, PermissionUtils.getExchangeSyncPermissionList());
    }

    @Override
    public void finish() {
        // Exceptions from super.finish are logged and swallowed, and the multi-window helper is
        // still exited after them.
        try {
            super.finish();
        } catch (BadParcelableException | SecurityException e) {
            LogUtils.error(TAG, "finish->Exception: ", e);
        } catch (Exception e) {
            LogUtils.error(TAG, "finish->Unknown Exception: ", e);
        }

        if (mRbranchBugInMultiWindowMode != null) {
            mRbranchBugInMultiWindowMode.exitAssistActivity();
        }
    }

    /**
     * Enter, Tab, Back, and the down, up and right D-pad keys. D-pad left is not in the set.
     */
    private boolean isKeyEventShouldHandled(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_TAB
                || keyCode == KeyEvent.KEYCODE_BACK;
    }

    /**
     * Keeps the activity as its context so it can query the split switch on each change. It also
     * reaches the outer layout and flag directly.
     */
    private class SplitContentObserver extends ContentObserver {
        private Context mContext;

        SplitContentObserver(Handler handler, Context context) {
            super(handler);
            mContext = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            // The flag is set before the query, so the next onResume refreshes the layout even if
            // the layout is still null at this point.
            mIsSplitSwitchChanged = true;
            int splitFlag = HwUtils.querySplitSwitch(mContext);
            LogUtils.info(TAG, "onChange->split flag = " + splitFlag);
            if (mAllInOneFragmentLayout != null) {
                mAllInOneFragmentLayout.updateSpiltFlag(splitFlag);
            }
        }
    }
}
