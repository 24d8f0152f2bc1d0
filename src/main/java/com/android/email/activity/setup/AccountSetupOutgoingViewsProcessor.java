/*
 * Drives the outgoing (SMTP) server fields of an account setup or settings screen. It binds the
 * server, port, require-login and security-type views, fills them from a HostAuth, and writes the
 * user's edits back into a HostAuth. Callers must run initViews before loadSettings, and
 * loadSettings before collectUserOutgoingInput, because later steps read views and security
 * options that earlier steps create. Text edits, the login checkbox and security changes all lead
 * to validateFields. It enables the fragment's save button only after settings are loaded and both
 * the server name and the port pass validation.
 */
package com.android.email.activity.setup;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.UiUtilities;
import com.android.emailcommon.VendorPolicyLoader;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.utility.Utility;
import com.android.mail.utils.Utils;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.DoubleClickUtil;

/**
 * Acts as its own checkbox and click listener, so the require-login toggle and the security row
 * both call back into this object.
 */
public class AccountSetupOutgoingViewsProcessor extends AccountSetupServerCommon
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private EditText mPortView;

    private CheckBox mRequireLoginView;

    private EditText mServerView;

    private View mSecurityPreference;

    private TextView mSecurityTypeView;

    private TextView mSecurityTypeLabel;

    private TextWatcher mValidationTextWatcher;

    /**
     * Customization object obtained from HwCustUtils; loadSettings passes the server and port
     * fields to it after filling them.
     */
    private HwCustAccountSetupBasics mCust = (HwCustAccountSetupBasics) HwCustUtils.createObj(
            HwCustAccountSetupBasics.class, new Object[0]);

    /**
     * Stores references only; no views are looked up until initViews runs.
     */
    public AccountSetupOutgoingViewsProcessor(View rootView, boolean settingsMode,
            AccountSetupInOutSettingFragment fragment) {
        mRootView = rootView;
        mSettingsMode = settingsMode;
        mCurrentFragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggling require-login re-runs validation, although the checkbox itself plays no part in
        // whether save is enabled.
        validateFields();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // A tap that DoubleClickUtil reports as a double click is ignored, so the options dialog
        // is not opened twice.
        if (DoubleClickUtil.isDoubleClick(id)) {
            return;
        }

        switch (id) {
            // The normal and large-font security rows open the same dialog; initSecurityTypeView
            // attaches this listener only to the variant it picked.
            case R.id.custom_common_outgoing_preference:
            case R.id.custom_common_outgoing_preference_font_large:
                if (mSecurityOptionsSelectedCallback == null) {
                    // The callback is created once and reused, but its options are set again on
                    // every click so it sees the current mSecurityOptions.
                    mSecurityOptionsSelectedCallback = new SecurityOptionsSelectedCallback(this);
                }
                mSecurityOptionsSelectedCallback.setOptions(mSecurityOptions);
                mCurrentFragment.showOptionsDialog(mSecurityOptions,
                        mSecurityOptionsSelectedCallback,
                        3);
                break;
        }
    }

    protected void initViews() {
        mServerView = (EditText) UiUtilities.getView(mRootView, R.id.account_outgoing_server);
        mPortView = (EditText) UiUtilities.getView(mRootView, R.id.account_outgoing_port);
        mRequireLoginView = (CheckBox) UiUtilities.getView(mRootView, R.id.account_require_login);
        mRequireLoginView.setOnCheckedChangeListener(this);

        // One watcher serves both the server and port fields; only afterTextChanged does any work.
        mValidationTextWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                validateFields();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        // Watchers are attached before loadSettings fills the fields, and the callbacks caused by
        // that filling do nothing because mLoaded is still false.
        mServerView.addTextChangedListener(mValidationTextWatcher);
        mPortView.addTextChangedListener(mValidationTextWatcher);

        initSecurityTypeView(mRootView);
    }

    @Override
    protected void onSecurityTypeChanged() {
        super.onSecurityTypeChanged();
        // The visibility check only skips relabelling a hidden value view; the port is reset
        // either way.
        if (mSecurityTypeView != null && mSecurityTypeView.getVisibility() == View.VISIBLE) {
            // show Security Type
            mSecurityTypeView.setText(mSecurityOptions.getSelectedEntry().intValue());
            HwUtils.setTextViewContentDescription(mSecurityTypeLabel,
                    mSecurityTypeView.getText().toString());
        }

        // Overwrites any port the user typed with the default for the new type, e.g. picking a
        // type with FLAG_SSL set puts 465 in the field.
        updatePortFromSecurityType();
    }

    protected void loadSettings(HostAuth sendAuth, VendorPolicyLoader.Provider provider, boolean isPopImap,
            boolean isSkipGetOutgoing) {
        // With no HostAuth nothing is loaded and mLoaded stays false, so validateFields keeps
        // returning early.
        if (sendAuth == null) {
            LogUtils.warn("AccountSetupOutgoingViewsProcessor", "sendAuth is null, just return.");
            return;
        }

        // A repeat call only refreshes the security label; returning here keeps the user's unsaved
        // server and port edits.
        if (mLoaded) {
            if (mSecurityOptions != null) {
                // show Security Type
                mSecurityTypeView.setText(mSecurityOptions.getSelectedEntry().intValue());
                HwUtils.setTextViewContentDescription(mSecurityTypeLabel,
                        mSecurityTypeView.getText().toString());
            }
            return;
        }

        // If the user is not supposed to change the outgoing
        // username, don't let them edit the field
        if (isPopImap) {
            // Login is forced on and the checkbox hidden, so collectUserOutgoingInput takes its
            // login branch for this case.
            mRequireLoginView.setChecked(true);
            mRequireLoginView.setVisibility(View.GONE);
        }

        // Need to diffenentiate carefully between no lasthostAuth vs.
        // lasthostAuth with STORE_FLAG_NONE
        if ((sendAuth.mFlags & HostAuth.FLAG_AUTHENTICATE) != 0 && sendAuth.mLogin != null) {
            mRequireLoginView.setChecked(true);
        }
        // Clearing FLAG_AUTHENTICATE leaves the remaining flag bits, which are passed to
        // SelectionOptions as the initially selected value.
        int securityType = sendAuth.mFlags
                & ~HostAuth.FLAG_AUTHENTICATE;

        LogUtils.debug("AccountSetupOutgoingViewsProcessor", "loadSettings->init SecurityOptions");
        // mSecurityValues and mSecurityEntries are parallel by index, as filled in
        // initSecurityTypeView.
        mSecurityOptions = new AccountServerBaseFragment.SelectionOptions(
                mSecurityValues.toArray(new Integer[mSecurityValues.size()]),
                mSecurityEntries.toArray(new Integer[mSecurityEntries.size()]), securityType);

        // show Security Type
        mSecurityTypeView.setText(mSecurityOptions.getSelectedEntry().intValue());
        HwUtils.setTextViewContentDescription(mSecurityTypeLabel,
                mSecurityTypeView.getText().toString());

        String sendHost = sendAuth.mAddress;

        // During setup, derive an smtp server name when the address doesn't already start with "smtp"
        if (!mSettingsMode && !isSkipGetOutgoing && !TextUtils.isEmpty(sendHost)
                && !sendHost.startsWith("smtp")) {
            sendHost = AccountSettingsUtils.inferServerName(HwUtils.getAppContext(), sendHost,
                    null, "smtp");
        }
        // If inference yields null, the server field keeps its current text.
        if (sendHost != null) {
            mServerView.setText(sendHost);
            // Move cursor to the end, rather than the start.
            mServerView.setSelection(sendHost.length());
        }

        int port = sendAuth.mPort;
        // A stored port is shown unchanged; PORT_UNKNOWN falls back to the security-based default,
        // e.g. 25 when FLAG_SSL is clear.
        if (port != HostAuth.PORT_UNKNOWN) {
            mPortView.setText(Integer.toString(port));
        } else {
            // Set default port number here
            updatePortFromSecurityType();
        }

        mCust.setEditTextViewEmpty(mServerView, mSettingsMode, provider == null, false);
        mCust.setEditTextViewEmpty(mPortView, mSettingsMode, provider == null, false);

        // mLoaded is set before validation so the validateFields call below is not skipped.
        mLoaded = true;
        validateFields();
    }

    protected void validateFields() {
        if (!mLoaded) {
            return;
        }
        // Both checks must pass; a server name or port rejected by Utility disables save.
        boolean serverValid = Utility.isServerNameValid(mServerView)
                && Utility.isPortFieldValid(mPortView);
        mCurrentFragment.setSaveButtonStatus(serverValid);
    }

    protected void collectUserOutgoingInput(HostAuth sendAuth, String userName, String password,
            HwCustAccountServerBaseFragment cust) {
        if (sendAuth == null) {
            LogUtils.warn("AccountSetupOutgoingViewsProcessor",
                    "collectUserOutgoingInput sendAuth is null, just return.");
            return;
        }

        // An unchecked box clears any login held in sendAuth.
        if (mRequireLoginView.isChecked()) {
            sendAuth.setLogin(userName, password);
        } else {
            sendAuth.setLogin(null, null);
        }

        int port;
        try {
            // Surrounding spaces are trimmed. Empty or non-numeric text such as "abc" throws and
            // falls back to the default, 465 or 25 depending on FLAG_SSL in the selected type.
            port = Integer.parseInt(mPortView.getText().toString().trim());
        } catch (NumberFormatException e) {
            // For the outgoing server, assume a default value.
            port = getPortFromSecurityType();
            LogUtils.error("AccountSetupOutgoingViewsProcessor",
                    "collectUserInputInternal->Non-integer server port; using '" + port + "'");
        }
        // Requires mSecurityOptions, which loadSettings creates.
        int securityType = mSecurityOptions.getSelectedValue();
        if (cust != null) {
            cust.setPortAndSecurityType(port, securityType);
        }
        // Scheme, trimmed host, parsed port and security flags are written in one call.
        sendAuth.setConnection("smtp", mServerView.getText().toString().trim(), port, securityType);
        sendAuth.mDomain = null; // no domain for outgoing
        LogUtils.debug("AccountSetupOutgoingViewsProcessor", "onNext->sendAuth securityType = "
                + securityType + ", port = " + sendAuth.mPort);
    }

    /***
     * These are the security types, paired to human string descriptions of what they are. This
     * mapping is done presumably to turn an underlying data value (e.g. 'SSL') into a human string
     * (e.g. "Use SSL if Available")
     */
    private void initSecurityTypeView(View view) {
        // The large-font layout uses its own view ids, so exactly one variant of the security row
        // is bound and made clickable.
        if (Utils.isBigFontScale()) {
            mSecurityPreference = UiUtilities.getView(view,
                    R.id.custom_common_outgoing_preference_font_large);
            mSecurityTypeView = (TextView) UiUtilities.getView(view,
                    R.id.custom_common_outgoing_preference_value_large_font);
            mSecurityTypeLabel = (TextView) UiUtilities.getView(view,
                    R.id.custom_common_outgoing_preference_title_large_font);
        } else {
            mSecurityPreference = UiUtilities.getView(view,
                    R.id.custom_common_outgoing_preference);
            mSecurityTypeView = (TextView) UiUtilities.getView(view,
                    R.id.custom_common_outgoing_preference_value);
            mSecurityTypeLabel = (TextView) UiUtilities.getView(view,
                    R.id.custom_common_outgoing_preference_title);
        }
        mSecurityTypeLabel.setText(R.string.account_setup_outgoing_security_label);

        // Clearing first stops the lists from growing if initViews runs again.
        mSecurityValues.clear();
        mSecurityEntries.clear();
        // Values for 'none', 'ssl', 'ssl/trust all', 'tls', 'tls/trust all'
        mSecurityValues.add(0);
        mSecurityValues.add(1);
        mSecurityValues.add(9);
        mSecurityValues.add(2);
        mSecurityValues.add(10);
        // Labels are added in the same order as the values above; reordering one list without the
        // other would mislabel the options.
        mSecurityEntries.add(R.string.account_setup_incoming_security_none_label);
        mSecurityEntries.add(R.string.account_setup_incoming_security_ssl_label);
        mSecurityEntries.add(R.string.account_setup_incoming_security_ssl_trust_certificates_label);
        mSecurityEntries.add(R.string.account_setup_incoming_security_tls_label);
        mSecurityEntries.add(R.string.account_setup_incoming_security_tls_trust_certificates_label);

        mSecurityPreference.setVisibility(View.VISIBLE);
        mSecurityPreference.setOnClickListener(this);
    }

    private void updatePortFromSecurityType() {
        int port = getPortFromSecurityType();
        // The null check covers calls made before initViews, but getPortFromSecurityType has
        // already run by then and needs mSecurityOptions.
        if (mPortView == null) {
            LogUtils.debug("AccountSetupOutgoingViewsProcessor", "mPortView == null");
            return;
        }
        mPortView.setText(Integer.toString(port));
    }

    // Default SMTP port for the selected security type: 465 when SSL is set, 25 otherwise.
    private int getPortFromSecurityType() {
        int securityType = mSecurityOptions.getSelectedValue();
        LogUtils.debug("AccountSetupOutgoingViewsProcessor",
                "getPortFromSecurityType->Non-integer security type; using '" + securityType + "'");
        int port;
        // Only the FLAG_SSL bit is tested; other bits in the value do not change the result.
        if ((securityType & HostAuth.FLAG_SSL) != 0) {
            port = 465;
        } else {
            port = 25;
        }
        return port;
    }

    /**
     * Locks the outgoing settings: the security row stops responding to taps, server and port
     * become read-only, and the login checkbox is hidden.
     */
    protected void adjustPetalMail() {
        mSecurityPreference.setClickable(false);
        mServerView.setEnabled(false);
        mPortView.setEnabled(false);
        mRequireLoginView.setVisibility(View.GONE);
    }
}
