/*
 * Edits an account's incoming and outgoing server settings on one screen, both during first-time
 * setup and when editing an existing account (settings mode). onCreate restores the chosen
 * protocol tab, and onCreateView builds the views and the two view processors. onActivityCreated
 * then fetches the shared setup data and runs updatePage, which applies protocol defaults, decides
 * on OAuth, configures the editor and fills every field through loadSettings. Text changes drive
 * validateFields and the save menu item. collectUserInputInternal writes the fields back into the
 * account's HostAuth objects, and SaveSettingsLoader persists them in settings mode.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentTransaction;

import com.android.baseutils.LogUtils;
import com.android.email.PetalMailHelper;
import com.android.email.activity.UiUtilities;
import com.android.email.oauth20.OAuth2Utils;
import com.android.email.provider.AccountBackupRestore;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.VendorPolicyLoader;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Credential;
import com.android.emailcommon.provider.HostAuth;
import com.android.mail.ui.MailAsyncTaskLoader;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.email.utils.SetupUtil;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.SafeBundle;
import com.huawei.emailcommon.utility.SafeIntent;
import com.huawei.emailmdm.MdmPolicyManager;
import com.huawei.mail.ui.CardDrawer;
import com.huawei.mail.utils.ColumnsLayoutUtils;
import com.huawei.mail.utils.DoubleClickUtil;
import com.huawei.uikit.hwscrollbarview.widget.HwScrollbarHelper;
import com.huawei.uikit.hwsubtab.widget.HwSubTab;
import com.huawei.uikit.hwsubtab.widget.HwSubTabListener;
import com.huawei.uikit.hwsubtab.widget.HwSubTabWidget;
import com.huawei.uikit.phone.hwscrollbarview.widget.HwScrollbarView;

import java.util.Locale;
import java.util.regex.PatternSyntaxException;

/**
 * Registered as the listener of every protocol sub-tab it creates, so tab selection calls back
 * into onSubTabSelected.
 */
public class AccountSetupInOutSettingFragment extends AccountServerBaseFragment implements HwSubTabListener {
    /**
     * Owns the incoming-server section; it is created only in initInOutSettingViews, yet
     * onDestroyView and onSubTabSelected call it without a null check.
     */
    private AccountSetupIncomingViewsProcessor mAccountSetupIncomingViewsProcessor;

    private AccountSetupOutgoingViewsProcessor mAccountSetupOutgoingViewsProcessor;

    /**
     * Trimmed username text cached by validateFields and carried across recreation through the
     * saved-state bundle.
     */
    private String mCacheLoginCredential;

    /**
     * Index of the selected protocol tab: 0, 1 or 2, where 2 is treated as the Exchange-style
     * (EAS) layout in setup mode. It starts from getInitProtocolSelected and is then overridden by
     * saved state.
     */
    private int mCurrentProtocolSelected = 0;

    /**
     * Set to true only at the end of loadSettings and cleared on a tab change; validateFields does
     * nothing while it is false.
     */
    private boolean mIsLoaded = false;

    /**
     * Result of the last setSaveButtonStatus call; only setup mode applies it to the save menu
     * item.
     */
    private boolean mIsSaveButtonEnabled = false;

    /**
     * True when the last tab switch moved into or out of position 2; loadSettings then drops the
     * current provider before asking for a new one.
     */
    private boolean mIsUpdateProvider = false;

    private EditText mPasswordView;

    /**
     * Parallel to mProtocolEntries by index: the display entries become the tab labels, and the
     * entries supply the protocol string for the same position.
     */
    private CharSequence[] mProtocolDisplayEntries;

    private CharSequence[] mProtocolEntries;

    private EmailServiceUtils.EmailServiceInfo mServiceInfo;

    private View mSettingContentView;

    private HwSubTabWidget mSubTabWidget;

    private View mAccountOutgoingSettingContainer;

    private LinearLayout mDomainContainer;

    private EditText mDomainView;

    private LinearLayout mEmailContainer;

    private EditText mEmailView;

    /**
     * Customization object built through HwCustUtils with no constructor arguments; its
     * custForEUDemoVersion hook runs in onCreateView.
     */
    private HwCustAccountSetupBasics mCust = (HwCustAccountSetupBasics) HwCustUtils.createObj(HwCustAccountSetupBasics.class,
            new Object[0]);

    private ScrollView mContentScrollview;

    private EditText mUsernameView;

    /**
     * Shared by the username and password fields and, in the EAS layout, the email field; it
     * revalidates after every edit.
     */
    private TextWatcher mValidationTextWatcher;

    /**
     * Set from saved state only in setup mode and passed to the password eye toggle.
     */
    private boolean mIsShowPassWordInInitial = false;

    /**
     * Background save. It writes to the database only in settings mode and reports true in both
     * modes. As a static nested class it holds no reference to the fragment, only to the setup
     * data it was given.
     */
    private static class SaveSettingsLoader extends MailAsyncTaskLoader<Boolean> {
        private final SetupDataFragment mSetupData;

        private final boolean mSettingsMode;

        private SaveSettingsLoader(Context context, SetupDataFragment setupDataFragment, boolean settingsMode) {
            super(context);
            LogUtils.debug("AccountSetupInOutSettingFragment", "SaveSettingsLoader");
            this.mSetupData = setupDataFragment;
            this.mSettingsMode = settingsMode;
        }

        @Override
        public Boolean loadInBackground() {
            boolean settingsMode = this.mSettingsMode;
            // In setup mode nothing is written here; the result is still true.
            if (settingsMode) {
                AccountSetupInOutSettingFragment.saveSettingsAfterEdit(getContext(), this.mSetupData);
            }
            return true;
        }

        @Override
        protected void onDiscardResult(Boolean result) {
        }
    }

    /**
     * settingsMode selects between editing an existing account (true) and the new-account flow
     * (false); it reaches the base class through the arguments bundle.
     */
    public static AccountSetupInOutSettingFragment newInstance(boolean settingsMode) {
        AccountSetupInOutSettingFragment accountSetupInOutSettingFragment = new AccountSetupInOutSettingFragment();
        accountSetupInOutSettingFragment.setArguments(AccountServerBaseFragment.getArgs(settingsMode));
        return accountSetupInOutSettingFragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        LogUtils.debug("AccountSetupInOutSettingFragment", "AccountSetupInOutSettingFragment onCreate");
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // Computed before the bundle is read so that a saved tab choice overrides the inferred
        // default.
        this.mCurrentProtocolSelected = getInitProtocolSelected();
        if (bundle != null) {
            // These keys must match the ones written in onSaveInstanceState.
            this.mCacheLoginCredential = SafeBundle.getString(bundle, "AccountSetupInOutSettingFragment.credential");
            this.mIsLoaded = SafeBundle.getBoolean(bundle, "AccountSetupInOutSettingFragment.loaded", false);
            this.mCurrentProtocolSelected = SafeBundle.getInt(bundle, "AccountSetupInOutSettingFragment.selected.protocol");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Settings mode uses its own layout with a bound scrollbar, while setup mode wraps the
        // content in the templated setup layout with the incoming headline.
        if (this.mSettingsMode) {
            view = inflater.inflate(R.layout.account_settings_incoming_outgoing_fragment, container, false);
            this.mContentScrollview = (ScrollView) view.findViewById(R.id.incoming_settings_fragment_scrollview);
            HwScrollbarHelper.bindScrollView(this.mContentScrollview, (HwScrollbarView) view.findViewById(R.id.incoming_settings_fragment_hwscrollbar));
        } else {
            view = inflateTemplatedView(inflater, container, R.layout.account_setup_inout_setting_fragment, R.string.account_setup_incoming_headline);
            this.mContentScrollview = (ScrollView) view.findViewById(R.id.setup_fragment_content);
        }
        resetViewBackgroundWithEink(view);
        this.mSettingContentView = view.findViewById(R.id.setting_content);
        this.mSubTabWidget = (HwSubTabWidget) UiUtilities.getView(view, R.id.protocol_subTab);
        // Runs once mSubTabWidget has been looked up, because it builds the tabs from the protocol
        // arrays and selects mCurrentProtocolSelected.
        initializeSubTabs();
        initEasRelatedViews(view);
        this.mUsernameView = (EditText) UiUtilities.getView(view, R.id.account_username);
        this.mPasswordView = (EditText) UiUtilities.getView(view, R.id.account_password);
        // The watcher must exist before it is attached to the username and password fields just
        // below.
        initValidationTextWatcher();
        this.mUsernameView.addTextChangedListener(this.mValidationTextWatcher);
        this.mPasswordView.addTextChangedListener(this.mValidationTextWatcher);
        if (!this.mSettingsMode) {
            // Only setup mode restores whether the password was shown in clear text.
            this.mIsShowPassWordInInitial = HwUtils.decideWhetherShowPasswordLetterFromBundle(savedInstanceState);
        }
        SetupUtil.setPasswordEyeListener(view, this.mPasswordView, !this.mSettingsMode, this.mIsShowPassWordInInitial);
        if (!this.mSettingsMode && this.mIsShowPassWordInInitial) {
            // After the shown state has been read, the flag in the incoming bundle is reset to
            // false.
            HwUtils.saveShowPasswordLetterStateToBundle(savedInstanceState, false);
        }
        // Called again in updatePage after the OAuth flag is known, since the layout depends on
        // it.
        onCreateViewSettingsMode(view);
        this.mCust.custForEUDemoVersion(getActivity(), view, isEasAccount());
        // The processors receive the root view and look up their own children, so they are created
        // after the fragment's own fields are bound.
        initInOutSettingViews(view);
        // The base class button group is hidden; saving goes through the save menu item instead.
        ViewGroup buttonGroup = this.mButtonGroup;
        if (buttonGroup != null) {
            buttonGroup.setVisibility(View.GONE);
        }
        // Applies the three-column layout to both the scroll view and the content;
        // onConfigurationChanged repeats this.
        ColumnsLayoutUtils.setColumnsLayout(getActivity(), this.mContentScrollview, 3, true);
        ColumnsLayoutUtils.setColumnsLayout(getActivity(), this.mSettingContentView, 3, true);
        CardDrawer.setClipViewCornerRadius(this.mContentScrollview, getResources().getDimensionPixelOffset(R.dimen.card_radius), getResources().getDimensionPixelOffset(R.dimen.card_padding), false, true, true);
        return view;
    }

    /**
     * On e-ink devices, replaces the backgrounds of the card sections with e-ink drawables.
     */
    private void resetViewBackgroundWithEink(View view) {
        if (HwUtils.isEink()) {
            setViewBackground(view, R.id.account_setup_setting_user_info_content, R.drawable.card_full_coner_window_bg_eink);
            setViewBackground(view, R.id.account_setup_incoming_content, R.drawable.card_full_coner_window_bg_eink);
            setViewBackground(view, R.id.account_setup_outgoing_content, R.drawable.card_full_coner_window_bg_eink);
            setViewBackground(view, R.id.custom_common_incoming_preference, R.drawable.card_full_no_press_bg_eink);
            setViewBackground(view, R.id.custom_common_incoming_preference_large_font, R.drawable.card_full_no_press_bg_eink);
            setViewBackground(view, R.id.client_certificate_selector, R.drawable.card_full_no_press_bg_eink);
            setViewBackground(view, R.id.custom_common_sync_setting_preference, R.drawable.card_full_no_press_bg_eink);
            setViewBackground(view, R.id.custom_common_outgoing_preference, R.drawable.card_full_no_press_bg_eink);
            setViewBackground(view, R.id.custom_common_outgoing_preference_font_large, R.drawable.card_full_no_press_bg_eink);
        }
    }

    /**
     * Skips ids that do not exist in the inflated layout, since the two layouts need not contain
     * all the same sections.
     */
    private void setViewBackground(View view, int viewId, int bgId) {
        View tmpView = UiUtilities.getView(view, viewId);
        if (tmpView != null) {
            tmpView.setBackgroundResource(bgId);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        LogUtils.debug("AccountSetupInOutSettingFragment", "AccountSetupInOutSettingFragment onActivityCreated");
        super.onActivityCreated(bundle);
        if (bundle != null) {
            // Restores the security options before updatePage, whose initSecurityOptions call
            // follows.
            this.mSecurityOptions = (AccountServerBaseFragment.SelectionOptions) SafeBundle.getParcelable(bundle, "extra_security_options");
            LogUtils.debug("AccountSetupInOutSettingFragment", "onActivityCreated->get SecurityOptions from bundle");
        }
        // updatePage reads mSetupData throughout, so it must be assigned first.
        this.mSetupData = getSetupData();
        updatePage();
    }

    @Override
    public void onResume() {
        LogUtils.debug("AccountSetupInOutSettingFragment", "AccountSetupInOutSettingFragment->onResume");
        super.onResume();
        // Revalidates on return; this is a no-op until the settings have loaded.
        validateFields();
        Activity activity = getActivity();
        if (activity instanceof AccountSetupFinal) {
            // Screen capture is disabled only when the host is AccountSetupFinal.
            ScreenShotUtils.disableScreenCapture(activity.getWindow(), true);
        }
    }

    @Override
    public void onDestroyView() {
        // Listeners are detached before the fields are nulled, so late text callbacks do not reach
        // views that are being released.
        EditText usernameView = this.mUsernameView;
        if (usernameView != null) {
            usernameView.removeTextChangedListener(this.mValidationTextWatcher);
        }
        this.mUsernameView = null;
        EditText passwordView = this.mPasswordView;
        if (passwordView != null) {
            passwordView.removeTextChangedListener(this.mValidationTextWatcher);
        }
        this.mPasswordView = null;
        this.mAccountSetupIncomingViewsProcessor.destroyView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LogUtils.debug("AccountSetupInOutSettingFragment", "AccountSetupInOutSettingFragment->onDestroy");
        // isDone comes from the base class and tells the report whether the flow finished.
        reportSettingToDb(this.isDone);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        LogUtils.debug("AccountSetupInOutSettingFragment", "AccountSetupInOutSettingFragment saveInstanceState");
        super.onSaveInstanceState(bundle);
        bundle.putString("AccountSetupInOutSettingFragment.credential", this.mCacheLoginCredential);
        bundle.putBoolean("AccountSetupInOutSettingFragment.loaded", this.mIsLoaded);
        bundle.putInt("AccountSetupInOutSettingFragment.selected.protocol", this.mCurrentProtocolSelected);
        if (!this.mSettingsMode) {
            // Only setup mode stores the current password visibility for the next onCreateView.
            HwUtils.saveShowPasswordLetterStateToBundle(bundle, HwUtils.isPasswordLetterShown(this.mPasswordView));
        }
    }

    @Override
    public void onSubTabSelected(HwSubTab hwSubTab, FragmentTransaction fragmentTransaction) {
        // A switch to a different tab clears every loaded flag, so validation pauses until
        // loadSettings finishes again. setIsUpdateProvider must run before
        // mCurrentProtocolSelected is overwritten, because it compares the old and the new
        // position.
        int position = hwSubTab.getPosition();
        if (position != this.mCurrentProtocolSelected) {
            this.mIsLoaded = false;
            this.mAccountSetupIncomingViewsProcessor.setLoaded(false);
            this.mAccountSetupOutgoingViewsProcessor.setLoaded(false);
            setIsUpdateProvider(position);
        }
        // Positions 0 to 2 are stored directly. Any other position leaves the index unchanged and
        // sets the incoming protocol from the current entry.
        if (position == 0) {
            this.mCurrentProtocolSelected = 0;
        } else if (position == 1) {
            this.mCurrentProtocolSelected = 1;
        } else if (position == 2) {
            this.mCurrentProtocolSelected = 2;
        } else {
            this.mSetupData.setIncomingProtocol(getContext(), getProtocolEntry().toString());
        }
        // Reloads the page for the newly selected protocol.
        updatePage();
    }

    @Override
    public void onSubTabReselected(HwSubTab hwSubTab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onSubTabUnselected(HwSubTab hwSubTab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Handles only the save item. A fast double tap is swallowed. Otherwise it forwards to the
     * activity's onNextButton if the activity implements Callback. Every path for this item
     * returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.save_setting) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (DoubleClickUtil.isDoubleClick(menuItem.getItemId())) {
            return true;
        }
        if (getActivity() instanceof AccountServerBaseFragment.Callback) {
            ((AccountServerBaseFragment.Callback) getActivity()).onNextButton();
            return true;
        }
        return true;
    }

    @Override
    public Loader<Boolean> getSaveSettingsLoader() {
        // Built with the application context and the current setup data; the base class drives it
        // when saving.
        return new SaveSettingsLoader(this.mAppContext, this.mSetupData, this.mSettingsMode);
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // A null menu returns before the superclass runs.
        if (menu == null) {
            return;
        }
        super.onPrepareOptionsMenu(menu);
        MenuItem findItem = menu.findItem(R.id.save_setting);
        if (findItem != null) {
            // In settings mode the enabled state is left as the menu defines it; setup mode
            // follows mIsSaveButtonEnabled, refreshed through invalidateOptionsMenu.
            if (!this.mSettingsMode) {
                findItem.setEnabled(this.mIsSaveButtonEnabled);
            }
            findItem.setContentDescription(getResources().getString(R.string.save_action));
        }
    }

    /**
     * In settings mode the email field becomes read-only. A null key listener blocks typing while
     * the field stays focusable, and gaining focus hides the soft keyboard.
     */
    private void setEmailViewEditable() {
        if (this.mSettingsMode) {
            this.mEmailView.setKeyListener(null);
            this.mEmailView.setFocusable(true);
            this.mEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        HwUtils.hideSoftInput(AccountSetupInOutSettingFragment.this.getActivity(), AccountSetupInOutSettingFragment.this.getView());
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the page for the current protocol. In setup mode it first writes the selected
     * protocol and its defaults into the setup data. It then decides OAuth from the receive
     * address and the stored password, hiding the password container when OAuth applies. Without
     * service info it returns early, so mIsLoaded stays false and the save item stays as it was.
     */
    private void updatePage() {
        if (!this.mSettingsMode) {
            this.mSetupData.setIncomingProtocol(getContext(), getProtocolEntry().toString());
            AccountSetupFinal.setDefaultsForProtocol(getContext(), this.mSetupData);
        }
        String password = this.mSetupData.getPassword();
        this.mIsUseOAuth2Mechanism = OAuth2Utils.isLoginWithOAuth20FromServer(this.mSetupData.getHostAuthRecvAddr(), password);
        LogUtils.debug("AccountSetupInOutSettingFragment", "AccountSetupInOutSettingFragment isLoginWithAuth20 " + this.mIsUseOAuth2Mechanism);
        setIsUseOAuth2Mechanism(this.mIsUseOAuth2Mechanism);
        // getView is non-null here because updatePage runs from onActivityCreated and tab
        // selection, both after onCreateView.
        onCreateViewSettingsMode(getView());
        if (this.mIsUseOAuth2Mechanism) {
            getView().findViewById(R.id.account_password_container).setVisibility(View.GONE);
        }
        Activity activity = getActivity();
        this.mServiceInfo = this.mSetupData.getIncomingServiceInfo(activity);
        EmailServiceUtils.EmailServiceInfo serviceEmailServiceInfo = this.mServiceInfo;
        if (serviceEmailServiceInfo == null) {
            LogUtils.warn("AccountSetupInOutSettingFragment", "onActivityCreated->serviceinfo =null");
            return;
        }
        this.mAccountSetupIncomingViewsProcessor.setServiceInfo(serviceEmailServiceInfo);
        this.mAccountSetupIncomingViewsProcessor.initSecurityOptions();
        updateEasLayout();
        configureEditor();
        loadSettings();
    }

    /**
     * Takes the base scheme from the receive HostAuth's protocol. It logs and stops when the
     * account or that HostAuth is null, leaving mBaseScheme unchanged.
     */
    private void configureEditor() {
        Account account = this.mSetupData.getAccount();
        if (account == null || account.mHostAuthRecv == null) {
            LogUtils.error("AccountSetupInOutSettingFragment", "null account or host auth. account null: %b host auth null: %b", Boolean.valueOf(account == null), Boolean.valueOf(account == null || account.mHostAuthRecv == null));
            return;
        }
        this.mBaseScheme = account.mHostAuthRecv.mProtocol;
        this.mAccountSetupIncomingViewsProcessor.configureEditor(isEasAccountSetting());
    }

    /**
     * Fills all fields from the account. In setup mode it first derives the receive server and
     * login from the email domain and the provider.
     */
    private void loadSettings() {
        boolean isEasAccountSetting = isEasAccountSetting();
        Account account = this.mSetupData.getAccount();
        HostAuth orCreateHostAuthRecv = account.getOrCreateHostAuthRecv(this.mAppContext);
        this.mServiceInfo = this.mSetupData.getIncomingServiceInfo(getActivity());
        this.mAccountSetupIncomingViewsProcessor.setServiceInfo(this.mServiceInfo);
        if (isEasAccountSetting && account.mEmailAddress != null) {
            this.mEmailView.setText(account.mEmailAddress);
        }
        if (!this.mSettingsMode) {
            LogUtils.debug("AccountSetupInOutSettingFragment", "loadSettings()-->from account login mode");
            String[] split = account.mEmailAddress.split("@");
            String domain = split.length <= 1 ? "" : split[1].trim();
            // Resets the connection to the base scheme and the domain with port -1, keeping the
            // existing flags.
            orCreateHostAuthRecv.setConnection(this.mBaseScheme, domain, -1, orCreateHostAuthRecv.mFlags);
            String inferPrefix = this.mServiceInfo.inferPrefix;
            if (inferPrefix != null && !TextUtils.isEmpty(domain)) {
                // Example: with an inferPrefix of "imap" and the domain above, the address becomes
                // "imap.example.com".
                orCreateHostAuthRecv.mAddress = inferPrefix + "." + domain;
            }
            VendorPolicyLoader.Provider provider = getProvider();
            // After a switch into or out of the EAS tab, the old provider is discarded so that
            // updateProvider starts fresh.
            if (this.mIsUpdateProvider) {
                provider = null;
            }
            VendorPolicyLoader.Provider updateProvider = AccountSettingsUtils.updateProvider(this.mAppContext, provider, isEasAccountSetting, account.mEmailAddress, this.mSetupData.getAccount());
            if (updateProvider != null) {
                String user = this.mSetupData.getUser();
                // Template expansion falls back to the email when the setup data has no separate
                // user name.
                if (user == null) {
                    user = this.mSetupData.getEmail();
                }
                updateProvider.expandTemplates(account.mEmailAddress, user, isEasAccountSetting);
                orCreateHostAuthRecv.setLogin(getRecvUserName(updateProvider, this.mSetupData.getEmail(), isEasAccountSetting), this.mSetupData.getPassword());
            }
            // Runs even when updateProvider returned null; that null is also stored through
            // setProvider.
            SetupUtil.updateAccount(this.mAppContext, updateProvider, true, this.mSetupData.getAccount(), this.mBaseScheme);
            setProvider(updateProvider);
        }
        // The fields are filled first and the processors loaded next. The HostAuth snapshots are
        // taken only after that, so they reflect what the processors applied.
        setUserNameText(isEasAccountSetting, orCreateHostAuthRecv);
        setPasswordText(orCreateHostAuthRecv);
        this.mAccountSetupIncomingViewsProcessor.initData(this.mAppContext, this.mSetupData);
        this.mAccountSetupIncomingViewsProcessor.setDismissImeOnDoneListener(this.mDismissImeOnDoneListener);
        this.mAccountSetupIncomingViewsProcessor.loadSettings(orCreateHostAuthRecv, getProvider(), isEasAccountSetting);
        // The snapshot goes into the base class field mLoadedRecvAuth; the send side is
        // snapshotted into mLoadedSendAuth below.
        copyHostAuth(true, orCreateHostAuthRecv);
        HostAuth orCreateHostAuthSend = this.mSetupData.getAccount().getOrCreateHostAuthSend(this.mAppContext);
        this.mAccountSetupOutgoingViewsProcessor.loadSettings(orCreateHostAuthSend, getProvider(), this.mIsUseOAuth2Mechanism, isEasAccountSetting);
        copyHostAuth(false, orCreateHostAuthSend);
        // Only now can text-change validation update the save button.
        this.mIsLoaded = true;
        validateFields();
        adjustPetalMail();
    }

    /**
     * A null stored password leaves the field untouched. In settings mode a loaded password also
     * takes focus.
     */
    private void setPasswordText(HostAuth hostAuth) {
        if (hostAuth.mPassword != null) {
            this.mPasswordView.setText(hostAuth.mPassword);
            if (this.mSettingsMode) {
                this.mPasswordView.requestFocus();
            }
        }
    }

    /**
     * For EAS, a login of "corp\alice" splits into domain "corp" and user "alice". "alice" becomes
     * "\alice", giving an empty domain. The limit of 2 keeps further backslashes in the user:
     * "a\b\c" gives "a" and "b\c". Other protocols strip every backslash instead, so "corp\alice"
     * shows as "corpalice".
     */
    private void setUserNameText(boolean isEasAccount, HostAuth hostAuth) {
        String login = hostAuth.mLogin;
        if (login != null) {
            if (isEasAccount) {
                // 92 is the backslash character code.
                if (login.indexOf(92) < 0) {
                    login = "\\" + login;
                }
                String[] split = login.split("\\\\", 2);
                this.mDomainView.setText(split[0]);
                this.mUsernameView.setText(split[1]);
                return;
            }
            try {
                login = login.replaceAll("\\\\", "");
            } catch (PatternSyntaxException e) {
                LogUtils.error("AccountSetupInOutSettingFragment", "constructLoginByDomainUser->ex:", e);
            }
            this.mUsernameView.setText(login);
            // Puts the cursor at the end of the loaded login.
            this.mUsernameView.setSelection(login.length());
        }
    }

    /**
     * EAS accounts, and providers that define their own incoming user, use the provider's expanded
     * incomingUsername; otherwise the email address is the login.
     */
    private String getRecvUserName(VendorPolicyLoader.Provider provider, String emailAddress, boolean isEasAccount) {
        return (isEasAccount || provider.isIncomingUser()) ? provider.incomingUsername : emailAddress;
    }

    /**
     * Runs only after loading and while the username view exists. It always passes true, so the
     * save state depends only on both fields being non-empty, then caches the trimmed username and
     * checks the password for spaces.
     */
    private void validateFields() {
        if (this.mIsLoaded) {
            EditText editText = this.mUsernameView;
            if (editText != null) {
                setSaveButtonStatus(true);
                this.mCacheLoginCredential = editText.getText().toString().trim();
                AccountSettingsUtils.checkPasswordSpaces(this.mAppContext, this.mPasswordView);
            }
        }
    }

    /**
     * The password is not trimmed here, so a password of one space counts as filled while an empty
     * username does not. invalidateOptionsMenu makes onPrepareOptionsMenu reapply the new state.
     */
    protected void setSaveButtonStatus(boolean isSelected) {
        EditText editText;
        if (this.mUsernameView == null || (editText = this.mPasswordView) == null) {
            LogUtils.warn("AccountSetupInOutSettingFragment", "mUsernameView or mPasswordView is null!");
            return;
        }
        this.mIsSaveButtonEnabled = !TextUtils.isEmpty(this.mUsernameView.getText()) && !TextUtils.isEmpty(editText.getText()) && isSelected;
        getActivity().invalidateOptionsMenu();
        enableNextButton(this.mIsSaveButtonEnabled);
    }

    /**
     * Writes the account, then the credential, then both HostAuths, then a backup. A new
     * credential is saved before the receive HostAuth update so that its fresh id, stored in
     * mCredentialKey, is written with that update.
     */
    private static void saveSettingsAfterEdit(Context context, SetupDataFragment setupDataFragment) {
        Account account = setupDataFragment.getAccount();
        LogUtils.debug("AccountSetupInOutSettingFragment", "saveSettingsAfterEdit-> account update, accountId:" + account.mId);
        account.update(context, account.toContentValues());
        Credential credential = account.mHostAuthRecv.mCredential;
        if (credential != null) {
            if (credential.isSaved()) {
                credential.update(context, credential.toContentValues());
            } else {
                credential.save(context);
                account.mHostAuthRecv.mCredentialKey = credential.mId;
            }
        }
        LogUtils.debug("AccountSetupInOutSettingFragment", "saveSettingsAfterEdit->hostauth update ,mHostAuthRecvId:" + account.mHostAuthRecv.mId);
        account.mHostAuthRecv.update(context, account.mHostAuthRecv.toContentValues());
        account.mHostAuthSend.update(context, account.mHostAuthSend.toContentValues());
        AccountBackupRestore.backup(context);
    }

    /**
     * Writes the fields into the HostAuths and compares hashes of their content values from before
     * and after. Bit 1 marks a changed receive side and bit 2 a changed send side. Null service
     * info and setup mode both return 19. In settings mode, i of 3 gives 19 - 3 = 16 and returns
     * 19, while 0, 1 or 2 is returned as is.
     */
    @Override
    public int collectUserInputInternal() {
        if (this.mServiceInfo == null) {
            return 19;
        }
        int i = 0;
        Account account = this.mSetupData.getAccount();
        String serverAddress = this.mAccountSetupIncomingViewsProcessor.getServerAddress();
        HostAuth orCreateHostAuthRecv = account.getOrCreateHostAuthRecv(this.mAppContext);
        int hashCode = orCreateHostAuthRecv.toContentValues().hashCode();
        // Also updates the account's email and display name as a side effect.
        String userNameAndUpdateAccount = getUserNameAndUpdateAccount(account, serverAddress);
        String password = this.mPasswordView.getText().toString();
        orCreateHostAuthRecv.setLogin(userNameAndUpdateAccount, password);
        this.mAccountSetupIncomingViewsProcessor.collectUserIncomingInput(orCreateHostAuthRecv, this.mCustAccountServerBaseFragment, this.mBaseScheme);
        if (hashCode != orCreateHostAuthRecv.toContentValues().hashCode()) {
            i = 1;
        }
        HostAuth orCreateHostAuthSend = account.getOrCreateHostAuthSend(this.mAppContext);
        int hashCode2 = orCreateHostAuthSend.toContentValues().hashCode();
        // The send side gets the plain trimmed username without any EAS domain prefix, while the
        // password is shared untrimmed with the receive side.
        String userName = this.mUsernameView.getText().toString().trim();
        this.mAccountSetupOutgoingViewsProcessor.collectUserOutgoingInput(orCreateHostAuthSend, userName, password, this.mCustAccountServerBaseFragment);
        if (hashCode2 != orCreateHostAuthSend.toContentValues().hashCode()) {
            i |= 2;
        }
        if (!this.mSettingsMode) {
            return 19;
        }
        return 19 - i == 16 ? 19 : i;
    }

    protected void reportSettingToDb(boolean isDone) {
        EmailBigDataReport.reportIncomingSettings(getActivity(), isDone);
    }

    /**
     * Forwards to the incoming processor, if it exists yet.
     */
    public void onCertificateRequested() {
        AccountSetupIncomingViewsProcessor accountSetupIncomingViewsProcessor = this.mAccountSetupIncomingViewsProcessor;
        if (accountSetupIncomingViewsProcessor != null) {
            accountSetupIncomingViewsProcessor.onCertificateRequested();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // resultCode -1 is Activity.RESULT_OK. Request 0 forwards to certificate handling; request
        // 101 applies delete options from the returned flags.
        if (reqCode == 0 && resultCode == -1) {
            onCertificateRequested();
        } else if (reqCode != 101 || resultCode != -1) {
            LogUtils.debug("AccountSetupInOutSettingFragment", "onActivityResult->else do nothing");
        } else {
            int intExtra = SafeIntent.getIntExtra(data, "extra_result", 0);
            int i = 2;
            // Example: extra_result 4 shares a bit with mask 12, giving delete policy 2; 32768
            // alone gives policy 0 with local sync delete turned on.
            if ((intExtra & 12) == 0) {
                i = 0;
            }
            Account account = this.mSetupData.getAccount();
            account.setDeletePolicy(i);
            account.setLocalSyncDelete((intExtra & 32768) != 0);
        }
    }

    @Override
    protected String getEmailAddress() {
        // EAS reads the email field, other protocols the username. After onDestroyView has nulled
        // the field, the result is an empty string.
        EditText editText = isEasAccount() ? this.mEmailView : this.mUsernameView;
        return editText != null ? editText.getText().toString().trim() : "";
    }

    /**
     * Returns the login to store. For EAS it also sets the email and display name from the email
     * field and prefixes the domain. Otherwise it may set the email from the username, and it
     * always sets the display name to the username.
     */
    private String getUserNameAndUpdateAccount(Account account, String serverAddrStr) {
        String userName = this.mUsernameView.getText().toString().trim();
        if (isEasAccount()) {
            String emailAddress = this.mEmailView.getText().toString().trim();
            account.setEmailAddress(emailAddress);
            account.setDisplayName(emailAddress);
            String domain = this.mDomainView.getText().toString().trim();
            // Example: domain "corp" and user "alice" give "corp\alice"; an empty domain gives
            // "\alice", trimmed to "alice" below.
            if (!domain.endsWith("\\")) {
                domain = domain + "\\";
            }
            userName = domain + userName;
            if (userName.startsWith("\\")) {
                userName = userName.substring(1);
            }
            LogUtils.debug("AccountSetupInOutSettingFragment", "getUserNameAndUpdateAccount-> setup eas account, userName:" + HwUtils.convertLogin(userName) + "; domain:" + domain);
        } else {
            // A bare username on a server whose address contains the fixed domain in this check
            // gets that domain appended as the email. Otherwise the email changes only when the
            // username is itself a valid address.
            if (userName.indexOf("@") == -1 && serverAddrStr.toLowerCase(Locale.ENGLISH).indexOf("yahoo.co.jp") != -1) {
                account.setEmailAddress(userName + "@yahoo.co.jp");
                LogUtils.debug("AccountSetupInOutSettingFragment", "onNext->This is yahoo.co.jp account: *@yahoo.co.jp");
            } else if (AccountSettingsUtils.EMAIL_VALIDATOR.isValid(userName)) {
                account.setEmailAddress(userName);
            }
            account.setDisplayName(userName);
        }
        return userName;
    }

    /**
     * Switches between the EAS layout, with email and domain fields and no outgoing section, and
     * the other layout, which shows the reverse.
     */
    private void updateEasLayout() {
        if (!isEasAccountSetting()) {
            this.mEmailContainer.setVisibility(View.GONE);
            this.mEmailView.setVisibility(View.GONE);
            this.mDomainContainer.setVisibility(View.GONE);
            this.mDomainView.setVisibility(View.GONE);
            this.mAccountOutgoingSettingContainer.setVisibility(View.VISIBLE);
            return;
        }
        this.mAccountOutgoingSettingContainer.setVisibility(View.GONE);
        this.mEmailContainer.setVisibility(View.VISIBLE);
        this.mEmailView.setVisibility(View.VISIBLE);
        this.mEmailView.addTextChangedListener(this.mValidationTextWatcher);
        this.mDomainContainer.setVisibility(View.VISIBLE);
        this.mDomainView.setVisibility(View.VISIBLE);
        // Whenever the domain gains focus, the provider is refreshed from the current email
        // address.
        this.mDomainView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    VendorPolicyLoader.Provider oldProvider = AccountSetupInOutSettingFragment.this.getProvider();
                    Context context = AccountSetupInOutSettingFragment.this.mAppContext;
                    AccountSetupInOutSettingFragment accountSetupInOutSettingFragment = AccountSetupInOutSettingFragment.this;
                    AccountSetupInOutSettingFragment.this.setProvider(AccountSettingsUtils.updateProvider(context, oldProvider, true, accountSetupInOutSettingFragment.getEmailAddress(), AccountSetupInOutSettingFragment.this.mSetupData.getAccount()));
                }
            }
        });
    }

    /**
     * Rebuilds the tabs from the display entries and selects the stored index. The widget is
     * hidden in settings mode or when MdmPolicyManager's isAllowPop3Imap returns false, yet the
     * stored index still drives the protocol.
     */
    private void initializeSubTabs() {
        if (this.mSubTabWidget == null) {
            LogUtils.warn("AccountSetupInOutSettingFragment", "initializeSubTabs ---> mSubTabWidget == NULL direct return");
            return;
        }
        this.mProtocolEntries = getContext().getResources().getTextArray(R.array.protocol_type_entries);
        this.mProtocolDisplayEntries = getContext().getResources().getTextArray(R.array.protocol_type_display_entries);
        this.mSubTabWidget.removeAllSubTabs();
        CharSequence[] charSequenceArr = this.mProtocolDisplayEntries;
        for (CharSequence charSequence : charSequenceArr) {
            this.mSubTabWidget.addSubTab(this.mSubTabWidget.newSubTab(charSequence, this, null), false);
        }
        this.mSubTabWidget.setSubTabSelected(this.mCurrentProtocolSelected);
        if (this.mSettingsMode || !MdmPolicyManager.getInstance().isAllowPop3Imap()) {
            this.mSubTabWidget.setVisibility(View.GONE);
        }
    }

    /**
     * Settings mode uses the account's actual type; setup mode uses the selected tab.
     */
    private boolean isEasAccountSetting() {
        if (this.mSettingsMode) {
            return isEasAccount();
        }
        return this.mCurrentProtocolSelected == 2;
    }

    /**
     * Returns 2 for an EAS account and 1 when the provider's first field option equals "pop3"
     * ignoring case. Every other case, including a null provider or an empty option list, returns
     * 0.
     */
    private int getInitProtocolSelected() {
        if (isEasAccount()) {
            return 2;
        }
        VendorPolicyLoader.Provider provider = getProvider();
        if (provider == null || provider.fieldOptions.size() <= 0 || !"pop3".equalsIgnoreCase(provider.fieldOptions.get(0))) {
            return 0;
        }
        return 1;
    }

    private CharSequence getProtocolEntry() {
        CharSequence[] charSequenceArr = this.mProtocolEntries;
        int i = this.mCurrentProtocolSelected;
        // Example: with three entries, an index of 3 falls back to entry 0.
        if (i >= charSequenceArr.length) {
            i = 0;
        }
        return charSequenceArr[i];
    }

    private void initEasRelatedViews(View view) {
        this.mEmailContainer = (LinearLayout) UiUtilities.getView(view, R.id.account_email_container);
        this.mEmailView = (EditText) UiUtilities.getView(view, R.id.account_email);
        // Needs mEmailView assigned first, since it changes that view's listeners.
        setEmailViewEditable();
        this.mDomainContainer = (LinearLayout) UiUtilities.getView(view, R.id.account_domain_container);
        this.mDomainView = (EditText) UiUtilities.getView(view, R.id.account_domain);
    }

    private void initValidationTextWatcher() {
        this.mValidationTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Refreshes the password typeface, then revalidates on every edit of a watched field.
            @Override
            public void afterTextChanged(Editable s) {
                SetupUtil.passwordTypefaceChangeIfNeeded(AccountSetupInOutSettingFragment.this.mPasswordView);
                AccountSetupInOutSettingFragment.this.validateFields();
            }
        };
    }

    private void initInOutSettingViews(View view) {
        // The outgoing processor is built before the incoming one, and each initializes its views
        // right away.
        this.mAccountSetupOutgoingViewsProcessor = new AccountSetupOutgoingViewsProcessor(view, this.mSettingsMode, this);
        this.mAccountSetupOutgoingViewsProcessor.initViews();
        this.mAccountOutgoingSettingContainer = UiUtilities.getView(view, R.id.account_outgoing_setting_container);
        this.mAccountSetupIncomingViewsProcessor = new AccountSetupIncomingViewsProcessor(view, this.mSettingsMode, this);
        this.mAccountSetupIncomingViewsProcessor.initViews();
    }

    /**
     * Writes the HostAuth into a Parcel and reads it back into the base class snapshot field. The
     * position is rewound to 0 because writing leaves it at the end, and the parcel is recycled
     * afterwards.
     */
    private void copyHostAuth(boolean isRecv, HostAuth hostAuth) {
        Parcel obtain = Parcel.obtain();
        obtain.writeParcelable(hostAuth, hostAuth.describeContents());
        obtain.setDataPosition(0);
        if (isRecv) {
            this.mLoadedRecvAuth = (HostAuth) obtain.readParcelable(HostAuth.class.getClassLoader());
        } else {
            this.mLoadedSendAuth = (HostAuth) obtain.readParcelable(HostAuth.class.getClassLoader());
        }
        obtain.recycle();
    }

    private void setIsUpdateProvider(int tabPosition) {
        // Example: 0 to 2 and 2 to 1 both set true, while 0 to 1 sets false.
        if ((this.mCurrentProtocolSelected != 2 && tabPosition == 2) || (this.mCurrentProtocolSelected == 2 && tabPosition != 2)) {
            this.mIsUpdateProvider = true;
        } else {
            this.mIsUpdateProvider = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the column layout for the new configuration.
        super.onConfigurationChanged(newConfig);
        ColumnsLayoutUtils.setColumnsLayout(getActivity(), this.mContentScrollview, 3, true);
        ColumnsLayoutUtils.setColumnsLayout(getActivity(), this.mSettingContentView, 3, true);
    }

    /**
     * When isSupportPetalMailFeature accepts the loaded username, both credential fields are
     * disabled, and both processors apply their own adjustment.
     */
    public void adjustPetalMail() {
        if (PetalMailHelper.isSupportPetalMailFeature(this.mUsernameView.getText().toString().trim())) {
            this.mUsernameView.setEnabled(false);
            this.mPasswordView.setEnabled(false);
            this.mAccountSetupIncomingViewsProcessor.adjustPetalMail();
            this.mAccountSetupOutgoingViewsProcessor.adjustPetalMail();
        }
    }
}
