/*
 * Drives the incoming-server part of account setup: it finds the server, port, security,
 * path-prefix, client-certificate and device-id views under a root view, fills them from a
 * HostAuth and writes user edits back into one. The expected order is constructor, setServiceInfo,
 * initData, initViews and initSecurityOptions, then loadSettings, because loading builds the
 * security choices from the lists and reads the service info. Inherited state (mLoaded,
 * mSecurityOptions, mSecurityValues, mSecurityEntries, mRootView, mCurrentFragment) is shared with
 * the superclass. A security change resets the port to the service default and shows or hides the
 * certificate and device-id rows. Save is enabled only while the server and port fields pass
 * validation.
 */
package com.android.email.activity.setup;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.UiUtilities;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.Device;
import com.android.emailcommon.VendorPolicyLoader;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.utility.Utility;
import com.android.mail.utils.Utils;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.email.utils.CertificateUtil;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.DoubleClickUtil;

import java.io.IOException;

/**
 * AccountSetupIncomingViewsProcessor hosts the views of the incoming server
 * settings and handles the interactions raised from them.
 */
public class AccountSetupIncomingViewsProcessor extends AccountSetupServerCommon
        implements View.OnClickListener, CertificateSelector.HostCallback, KeyChainAliasCallback {
    private static final String TAG = "AccountSetupIncomingViewsProcessor";

    /**
     * Kept as one shared instance so destroyView can detach exactly the watcher that initViews
     * attached to both the server and port fields.
     */
    private TextWatcher mValidationTextWatcher;

    private EditText mServerView;
    private TextView mServerLabelView;  // "Server" / "IMAP server"
    private EditText mPortView;
    private View mSecurityPreference;
    private TextView mSecurityTypeView;
    private TextView mSecurityTypeLabel;
    private EditText mImapPathPrefixView;
    private View mImapPathPrefixSectionView;
    private View mSyncSettingPreference;
    private CertificateSelector mClientCertificateSelector;
    private View mDeviceIdSection;
    private TextView mSubTitle;

    /**
     * Read without null checks in loadSettings, configureEditor, onUseSslChanged and
     * getPortFromSecurityType, so it must be set before any of those run.
     */
    private EmailServiceUtils.EmailServiceInfo mServiceInfo;
    private Context mAppContext;

    // Setup data holding the account being configured.
    private SetupDataFragment mSetupData;

    /** Listener set on the last editor field to handle its IME action. */
    private TextView.OnEditorActionListener mDismissImeOnDoneListener;

    /**
     * Given the server and port fields plus mode flags at the end of loadSettings, after those
     * fields have been filled.
     */
    private HwCustAccountSetupBasics mCust = (HwCustAccountSetupBasics) HwCustUtils.createObj(
            HwCustAccountSetupBasics.class, new Object[]{});


    /**
     * Constructor of AccountSetupIncomingViewsProcessor
     * @param currentFragment
     */
    public AccountSetupIncomingViewsProcessor(View rootView, boolean settingsMode,
            AccountSetupInOutSettingFragment currentFragment) {
        // Only stores references; no views are looked up until initViews runs.
        mRootView = rootView;
        mSettingsMode = settingsMode;
        mCurrentFragment = currentFragment;
    }

    public void setDismissImeOnDoneListener(TextView.OnEditorActionListener listener) {
        mDismissImeOnDoneListener = listener;
    }

    public void setServiceInfo(EmailServiceUtils.EmailServiceInfo serviceInfo) {
        mServiceInfo = serviceInfo;
    }

    /**
     * Will be called when any button been clicked.
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // Repeated taps on the same view id are dropped before the switch, so a fast double tap
        // cannot open two dialogs or two activities.
        if (DoubleClickUtil.isDoubleClick(id)) { return; }
        switch (id) {
            // Security type preference
            case R.id.custom_common_incoming_preference:
            case R.id.custom_common_incoming_preference_large_font:
                // The callback is created lazily once and reused, but its options are refreshed on
                // every tap because loadSettings can replace mSecurityOptions.
                if (null == mSecurityOptionsSelectedCallback) {
                    mSecurityOptionsSelectedCallback =
                            new SecurityOptionsSelectedCallback(this);
                }
                mSecurityOptionsSelectedCallback.setOptions(mSecurityOptions);
                mCurrentFragment.showOptionsDialog(mSecurityOptions,
                        mSecurityOptionsSelectedCallback, 3);
                break;

            // Sync setting preference
            case R.id.custom_common_sync_setting_preference:
                try {
                    Intent intent = new Intent(mCurrentFragment.getActivity(),
                            Pop3ServerSyncSettings.class);
                    // The account being set up is handed to the sync-settings screen, and its
                    // result comes back to the fragment under request code 101.
                    intent.putExtra("extra_account", mSetupData.getAccount());
                    mCurrentFragment.startActivityForResult(intent, 101);
                } catch (ActivityNotFoundException e) {
                    LogUtils.error(TAG,
                            "Pop3ServerSyncSettings not found - invoking config");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Will be called when request the client cert.
     */
    @Override
    public void onCertificateRequested() {
        try {
            // Returns quietly once the views have been released by destroyView.
            if (null == mServerView || null == mServerView.getText()
                    || mServerView.getText().toString() == null) {
                return;
            }
            final String hostAddress = mServerView.getText().toString().trim();
            // The port field accepts only digits, so parsing fails mainly on an empty field or a
            // value too large for an int; in that case the chooser is not shown and only a debug
            // line is logged.
            final int port = Integer.parseInt(mPortView.getText().toString().trim());
            // The host and port are passed so the system key chooser can suggest a key for this
            // server; this object receives the chosen alias through alias().
            KeyChain.choosePrivateKeyAlias(mCurrentFragment.getActivity(),
                    this, null, null, hostAddress, port, null);
        } catch (NumberFormatException e) {
            LogUtils.debug(TAG, "onCertificateRequested->Couldn't parse port %s", mPortView.getText());
        }
    }

    @Override
    public void alias(final String alias) {
        // The key chooser calls back on a binder thread, so the views are updated on the main
        // thread. A null alias means no key was chosen, so the certificate install screen is
        // started instead.
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                if (alias == null) {
                    CertificateUtil.startInstallCertActivity(mCurrentFragment, 0);
                } else {
                    setCert(alias);
                }
            }
        });
    }

    /**
     * Must run before onUseSslChanged, which reads mAppContext to look up the device id, and
     * before the sync-settings click, which reads the account from mSetupData.
     */
    protected void initData(Context appContext, SetupDataFragment setupData) {
        mAppContext = appContext;
        mSetupData = setupData;
    }

    protected void initViews() {
        mServerView = UiUtilities.getView(mRootView, R.id.account_incoming_server);
        mPortView = UiUtilities.getView(mRootView, R.id.account_incoming_port);

        mServerLabelView = UiUtilities.getView(mRootView, R.id.account_server_label);
        mImapPathPrefixSectionView = UiUtilities.getView(mRootView, R.id.imap_path_prefix_section);
        mDeviceIdSection = UiUtilities.getView(mRootView, R.id.device_id_section);
        mImapPathPrefixView = UiUtilities.getView(mRootView, R.id.imap_path_prefix);
        mClientCertificateSelector =
                UiUtilities.getView(mRootView, R.id.client_certificate_selector);
        // Chooses the large-font device-id section when the font scale is big, matching the
        // large-font id that onUseSslChanged uses for the device-id text.
        mDeviceIdSection = UiUtilities.getView(mRootView, Utils.isBigFontScale() ?
                R.id.device_id_section_large_font : R.id.device_id_section);
        mSubTitle = UiUtilities.getView(mRootView, R.id.account_server_incoming_subtitle);

        initSecurityTypeView(mRootView);
        mSyncSettingPreference = UiUtilities.getView(mRootView,
                R.id.custom_common_sync_setting_preference);
        mSyncSettingPreference.setOnClickListener(this);

        // Revalidate the fields whenever the server or port changes.
        mValidationTextWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                validateFields();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            }
        };
        mServerView.addTextChangedListener(mValidationTextWatcher);
        mPortView.addTextChangedListener(mValidationTextWatcher);
        // Limits port input to digits; the text watcher above then revalidates on every edit,
        // including the programmatic setText calls made while loading.
        mPortView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

        // Lets the selector call onCertificateRequested when the user asks to pick a certificate.
        mClientCertificateSelector.setHostCallback(this);
    }

    protected void initSecurityOptions() {
        // Security values
        mSecurityValues.clear();
        mSecurityEntries.clear();
        mSecurityValues.add(0);
        mSecurityValues.add(1);
        // Values 1 and 9 have bit 1 set and so count as SSL in getSslSelected; 0 does not.
        mSecurityValues.add(9);
        // Security entries
        mSecurityEntries.add(R.string.account_setup_incoming_security_none_label);
        mSecurityEntries.add(R.string.account_setup_incoming_security_ssl_label);
        mSecurityEntries.add(R.string.account_setup_incoming_security_ssl_trust_certificates_label);

        // The TLS pair is appended only when the service offers TLS; 2 and 10 have bit 1 clear, so
        // choosing them shows the non-SSL port and hides the certificate rows.
        if (null != mServiceInfo && mServiceInfo.offerTls) {
            mSecurityValues.add(2);
            mSecurityEntries.add(R.string.account_setup_incoming_security_tls_label);
            mSecurityValues.add(10);
            mSecurityEntries
                    .add(R.string.account_setup_incoming_security_tls_trust_certificates_label);
        }
    }

    protected void destroyView() {
        mServerLabelView = null;

        if (null != mServerView) {
            // Watchers are removed before the references are dropped, because the views can
            // outlive this object.
            mServerView.removeTextChangedListener(mValidationTextWatcher);
        }
        mServerView = null;
        if (null != mPortView) {
            mPortView.removeTextChangedListener(mValidationTextWatcher);
        }
        mPortView = null;

        if (null != mSecurityPreference) {
            mSecurityPreference.setOnClickListener(null);
        }
        mSecurityTypeLabel = null;
        mSecurityTypeView = null;

        mImapPathPrefixSectionView = null;
        mImapPathPrefixView = null;
        mDeviceIdSection = null;
        mClientCertificateSelector = null;
    }

    protected void loadSettings(HostAuth recvAuth, VendorPolicyLoader.Provider provider, boolean bloadSetups) {
        if (recvAuth == null){
            LogUtils.warn(TAG, "recvAuth is null, just return.");
            return;
        }
        // Prepare the fragment for entry (if necessary)
        if (mLoaded) {
            if (null != mSecurityOptions) {
                mSecurityTypeView.setText(mSecurityOptions.getSelectedEntry());
                HwUtils.setTextViewContentDescription(mSecurityTypeLabel, mSecurityTypeView.getText()
                        .toString());

                showCertAndDeviceIdIfNeeded();
            }

            return;
        }

        // Outside the setup flow the device-id and certificate rows are hidden up front and the
        // subtitle shown instead.
        if(!bloadSetups) {
            mDeviceIdSection.setVisibility(View.GONE);
            mClientCertificateSelector.setVisibility(View.GONE);
            mSubTitle.setVisibility(View.VISIBLE);
        } else {
            mSubTitle.setVisibility(View.GONE);
        }

        if (mServiceInfo.offerPrefix) {
            // defaults to empty
            final String prefix = recvAuth.mDomain;
            if (prefix != null && prefix.length() > 0) {
                // The stored prefix keeps a leading character that collectUserIncomingInput adds,
                // so it is dropped here; for example "/INBOX" is shown as "INBOX".
                mImapPathPrefixView.setText(prefix.substring(1));
            }
        }

        // Bit 4 is always cleared from the stored flags before they seed the security choice.
        int flags = recvAuth.mFlags & ~4;
        // Only a brand-new account with no provider settings gets bit 1 forced on; for example
        // stored flags 0 become 1, which getSslSelected treats as SSL.
        if (mServiceInfo.defaultSsl && !mSettingsMode && provider == null) {
            // If this service supports security flags and the default is SSL on, set the
            // appropriate bit in the flags
            flags |= 1;
            LogUtils.debug(TAG, "loadSettings->add SSL flag.");
        }

        LogUtils.debug(TAG, "loadSettings->init SecurityOptions");
        // The choice lists and the computed flags are turned into the selection that the dialog,
        // the label and the port logic all read from.
        mSecurityOptions = new AccountServerBaseFragment.SelectionOptions(mSecurityValues.toArray(
                new Integer[mSecurityValues.size()]), mSecurityEntries.toArray(new Integer[mSecurityEntries
                .size()]), flags);
        mSecurityTypeView.setText(mSecurityOptions.getSelectedEntry());
        HwUtils.setTextViewContentDescription(mSecurityTypeLabel, mSecurityTypeView.getText()
                .toString());

        if (recvAuth.mAddress != null) {
            mServerView.setText(recvAuth.mAddress);
        }

        int port = recvAuth.mPort;
        // A port of -1 means none is stored, so the service default for the chosen security is
        // used instead.
        if (port != -1) {
            mPortView.setText(Integer.toString(port));
            showCertAndDeviceIdIfNeeded();

            // For a new account without provider settings, a stored port is still replaced with
            // the default for the selected security.
            if (!mSettingsMode && provider == null) {
                LogUtils.debug(TAG,
                        "loadSettings->null==mProvider and not settings mode, updatePortFromSecurityType");
                updatePortFromSecurityType();
            }
        } else {
            updatePortFromSecurityType();
        }

        mCust.setEditTextViewEmpty(mServerView, mSettingsMode, provider == null,
                bloadSetups);
        mCust.setEditTextViewEmpty(mPortView, mSettingsMode, provider == null,
                bloadSetups);

        if (!TextUtils.isEmpty(recvAuth.mClientCertAlias)) {
            mClientCertificateSelector.setCertificate(recvAuth.mClientCertAlias);
        }

        // The flag is set only after all fields are filled, so the text-watcher calls made while
        // loading did nothing and the single validateFields below decides the Save state.
        mLoaded = true;
        validateFields();
    }

    protected void validateFields() {
        // Skipped until loadSettings finishes, which keeps Save unchanged while the fields are
        // still being filled.
        if (!mLoaded)
            return;

        boolean dataValid = Utility.isServerNameValid(mServerView)
                && Utility.isPortFieldValid(mPortView);

        mCurrentFragment.setSaveButtonStatus(dataValid);
    }

    @Override
    protected void onSecurityTypeChanged() {
        super.onSecurityTypeChanged();
        // The label is updated only when visible, but the port is reset to the default in every
        // case, replacing any custom port.
        if (null != mSecurityTypeView && View.VISIBLE == mSecurityTypeView.getVisibility()) {
            mSecurityTypeView.setText(mSecurityOptions.getSelectedEntry());
            HwUtils.setTextViewContentDescription(mSecurityTypeLabel, mSecurityTypeView.getText()
                    .toString());
        }
        updatePortFromSecurityType();
    }

    /**
     * Set certificate
     * @param cert
     */
    protected void setCert(String cert) {
        mClientCertificateSelector.setCertificate(cert);
    }

    /**
     * Get Server URL
     *
     * @return server address
     */
    protected String getServerAddress() {
        // Surrounding spaces are trimmed, so " mail.example.com " is stored as "mail.example.com".
        return mServerView.getText().toString().trim();
    }

    /**
     * Set configuration info in the HostAuth object recvAuth.
     */
    protected void collectUserIncomingInput(HostAuth recvAuth, HwCustAccountServerBaseFragment cust,
            String protocol) {
        if (recvAuth == null) {
            LogUtils.warn(TAG, "collectUserIncomingInput recvAuth is null, just return.");
            return;
        }

        int port;
        try {
            // When the field cannot be parsed, for example when it is empty, the default port for
            // the current SSL choice is saved instead.
            port = Integer.parseInt(mPortView.getText().toString().trim());
        } catch (NumberFormatException e) {
            final boolean useTls = getSslSelected();
            port = getPortFromSecurityType(useTls);
            LogUtils.error(TAG, "collectUserInputInternal->Non-integer server port; using '"
                    + port + "'");
        }

        int securityMask = 0;
        // With no security options loaded the mask stays 0, the same value as the first security
        // choice.
        if (null != mSecurityOptions) {
            securityMask = mSecurityOptions.getSelectedValue();
        }

        if (cust != null) {
            cust.setPortAndSecurityType(port, securityMask);
        }

        recvAuth.setConnection(protocol, getServerAddress(), port, securityMask);

        if (mServiceInfo.offerPrefix) {
            String prefix = mImapPathPrefixView.getText().toString().trim();
            // The user's prefix is stored with a leading "/" and an empty one as null; for example
            // "INBOX" is saved as "/INBOX", which loadSettings strips again.
            if (!TextUtils.isEmpty(prefix))
                prefix = "/" + prefix;
            else
                prefix = null;
            recvAuth.mDomain = prefix;
        } else {
            recvAuth.mDomain = null;
        }
        // Always overwritten from the selector, so clearing the selector also clears the saved
        // alias.
        recvAuth.mClientCertAlias = mClientCertificateSelector.getCertificate();
        // The port is read back from recvAuth after setConnection, so it shows the value actually
        // stored.
        LogUtils.debug(TAG, "collectUserIncomingInput->recvAuth securityType = "
                + securityMask + ", port = " + recvAuth.mPort);
    }


    /**
     * Configures the labels, section visibility and IME actions of the editor fields.
     */
    protected void configureEditor(boolean configForImap) {
        if (null != mServerLabelView) {
            mServerLabelView.setText(R.string.account_setup_incoming_server_label);
        }
        if (null != mServerView) {
            mServerView.setContentDescription(mCurrentFragment.getResources().getText(
                    R.string.account_setup_incoming_server_label));
        }

        if (null != mImapPathPrefixSectionView) {
            mImapPathPrefixSectionView.setVisibility(mServiceInfo.offerPrefix ? View.VISIBLE : View.GONE);
        }
        if (null != mSyncSettingPreference) {
            mSyncSettingPreference.setVisibility(mServiceInfo.offerLocalDeletes ? View.VISIBLE
                    : View.GONE);
        }

        // Set the IME action of the port field
        if (null != mPortView) {
            // When configuring for IMAP the port field ends entry with Done; otherwise its
            // keyboard action moves on to the next field.
            if (configForImap) {
                mPortView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            } else {
                mPortView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
            }
        }

        // The IME listener goes on the last field the user fills: the prefix field when the
        // service offers one, otherwise the port field.
        TextView nextField = mServiceInfo.offerPrefix ? mImapPathPrefixView : mPortView;
        if (null != nextField) {
            nextField.setOnEditorActionListener(mDismissImeOnDoneListener);
        }
    }

    /**
     * Init the view for security type.
     */
    private void initSecurityTypeView(View parent) {
        // The view ids must match the ones onClick handles, so both font layouts are covered
        // there.
        if (Utils.isBigFontScale()) {
            mSecurityPreference = UiUtilities.getView(
                    parent, R.id.custom_common_incoming_preference_large_font);
            mSecurityTypeView = UiUtilities.getView(
                    parent, R.id.custom_common_incoming_preference_value_large_font);
            mSecurityTypeLabel = UiUtilities.getView(
                    parent, R.id.custom_common_incoming_preference_title_large_font);
        } else {
            mSecurityPreference = UiUtilities.getView(
                    parent, R.id.custom_common_incoming_preference);
            mSecurityTypeView = UiUtilities.getView(
                    parent, R.id.custom_common_incoming_preference_value);
            mSecurityTypeLabel = UiUtilities.getView(
                    parent, R.id.custom_common_incoming_preference_title);
        }
        mSecurityTypeLabel.setText(R.string.account_setup_outgoing_security_label);
        mSecurityPreference.setVisibility(View.VISIBLE);
        mSecurityPreference.setOnClickListener(this);
    }

    /**
     * Update the port number if standard security labels are used. This depends on whether we are
     * using SSL or not.
     */
    private void updatePortFromSecurityType() {
        // The SSL state is read from the current selection; for example value 9 selects the
        // service's SSL port and value 2 its plain port.
        final boolean useTls = getSslSelected();
        final int defaultPort = getPortFromSecurityType(useTls);
        if (null == mPortView) {
            LogUtils.warn(TAG, "mPortView == null");
            return;
        }
        // Setting the text fires the validation watcher, so Save is re-evaluated with the new
        // port.
        mPortView.setText(Integer.toString(defaultPort));
        onUseSslChanged(useTls);
    }

    /***
     * called from loadSettings
     */
    private void showCertAndDeviceIdIfNeeded() {
        // Only refreshes visibility; unlike updatePortFromSecurityType it leaves the port field as
        // loaded.
        final boolean useTls = getSslSelected();
        onUseSslChanged(useTls);
    }

    /**
     * Check whether the Security Type is SSL type.
     *
     * @return true means yes
     */
    private boolean getSslSelected() {
        // With no options yet, type 0 is used, so the result is false and the non-SSL path is
        // taken.
        int securityType = 0;
        if (null != mSecurityOptions) {
            securityType = mSecurityOptions.getSelectedValue();
        }
        LogUtils.debug(TAG, "getSslSelected->Non-integer security type; using '" + securityType + "'");
        // Bit 1 is the SSL flag
        return ((securityType & 1) != 0);
    }

    /**
     * Shows the client certificate selector and the device id only when SSL is used.
     */
    private void onUseSslChanged(boolean useSsl) {
        // Services without certificate support leave all these rows as they are.
        if (mServiceInfo.offerCerts) {
            mClientCertificateSelector.setVisibility(useSsl ? View.VISIBLE : View.GONE);
            UiUtilities.getView(mClientCertificateSelector.getRootView(), R.id.divider_line)
                    .setVisibility(useSsl ? View.VISIBLE : View.GONE);
            UiUtilities.getView(mClientCertificateSelector.getRootView(),
                    R.id.client_certificate_bottom_divider_line).setVisibility(
                    useSsl ? View.VISIBLE : View.GONE);
            // The device id is looked up again on every call; if the lookup throws, the field
            // shows an empty string.
            String deviceId = "";
            try {
                deviceId = Device.getDeviceId(mAppContext);
            } catch (IOException ioe) {
                LogUtils.warn(TAG, "Get device id failed");
            }

            TextView deviceIdView = UiUtilities.getView(mRootView,
                    Utils.isBigFontScale() ? R.id.device_id_large_font : R.id.device_id);
            deviceIdView.setText(deviceId);
            mDeviceIdSection.setVisibility(useSsl ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Return the well-known port for a given protocol and security choice.
     */
    private int getPortFromSecurityType(boolean secure) {
        // Both values come from the service info, so the defaults differ for each protocol.
        return secure ? mServiceInfo.portSsl : mServiceInfo.port;
    }

    /**
     * Locks the security preference and the server, port and prefix fields so they cannot be
     * changed; initViews must have run first, since none of these views is checked for null.
     */
    protected void adjustPetalMail() {
        mSecurityPreference.setClickable(false);
        mServerView.setEnabled(false);
        mPortView.setEnabled(false);
        mImapPathPrefixView.setEnabled(false);
    }
}
