/*
 * Shows S/MIME security state in a secure conversation view: the signed or encrypted icon, a "not
 * fully synced" warning that replaces the WebView, and actions to view a signing certificate or
 * open secure settings to install one. Whether S/MIME is enabled is read once at construction, and
 * when it is off most methods return early or yield null or true. onCreateView must run first to
 * bind the views and register this object as their click listener. renderMessage records the
 * message and its signed flag, which checkCertEvent, installCert and updateCertMenuItem read
 * later, and setCallback must supply the fragment before any click arrives.
 */
package com.android.mail.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.DisplaySignCertActivity;
import com.android.email.activity.setup.SecureSettingsActivity;
import com.android.emailcommon.security.SmimeUtilities;
import com.android.mail.browse.ConversationMessage;
import com.android.mail.browse.MessageHeaderView;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.Optional;

public class HwSecureConversationViewControllerExImpl extends HwSecureConversationViewControllerEx
        implements View.OnClickListener {
    private final static String TAG = "HwSecureConversationViewControllerExImpl";

    /**
     * Last message accepted by renderMessage; stays null until then, which makes checkCertEvent do
     * nothing.
     */
    private ConversationMessage mMessage;
    private TextView mDisplayEmailType;
    private TextView mSyncNotComView;
    private TextView mInstallCert;
    private TextView mDisplayCert;
    private LinearLayout mLinearLayoutDisplay;
    private LinearLayout mLinearLayoutInstall;

    /**
     * Captured once in the constructor, so a later change in the S/MIME setting is not seen by
     * this instance.
     */
    private boolean mIsSmimeEnabled;
    /**
     * Set from the security flags in renderMessage and used only to show or hide the certificate
     * menu item.
     */
    private boolean mIsSigned;
    private SecureConversationViewControllerCallbacks mCallbacks;

    public HwSecureConversationViewControllerExImpl() {
        mIsSmimeEnabled = SmimeUtilities.isSmimeEnabled();
    }

    @Override
    public void setCallback(SecureConversationViewControllerCallbacks callback) {
        mCallbacks = callback;
    }

    @Override
    public void onCreateView(View view) {
        // When S/MIME is off the view fields stay null, so callers rely on the other methods
        // checking the same flag.
        if (!mIsSmimeEnabled){
            return;
        }
        mDisplayEmailType = (TextView) view.findViewById(R.id.display_email_type);
        mSyncNotComView = (TextView) view.findViewById(R.id.display_email_not_sync_complete_warn);
        mDisplayCert = (TextView) view.findViewById(R.id.display_cert);
        mInstallCert = (TextView) view.findViewById(R.id.install_cert);
        mLinearLayoutDisplay = (LinearLayout) view.findViewById(R.id.display_cert_container);
        mLinearLayoutInstall = (LinearLayout) view.findViewById(R.id.install_cert_container);
        // Both buttons share this object as listener, and onClick tells them apart by view id.
        mDisplayCert.setOnClickListener(this);
        mInstallCert.setOnClickListener(this);
    }

    @Override
    public void renderMessage(Context context, ConversationMessage message,
            MessageHeaderView headerView, ConversationViewProgressController progressController,
            long accountId) {
        if (!mIsSmimeEnabled || message == null || headerView == null) {
            return;
        }
        mMessage = message;

        headerView.showSignOrEncryptIcon(message.security);

        // bit 2 of the security flags marks a signed message
        mIsSigned = (mMessage.security & 2) != 0;
        // For a secure message on an EAS account whose mLoadedStatus is anything other than 1, the
        // attachment flag is cleared on the shared message object.
        if (message.mLoadedStatus != 1 &&
                message.security > 0 && "eas".equals(HwUtils.getAccountProtocolById(context,accountId))) {
            mMessage.hasAttachments = false;
        }
    }

    @Override
    public boolean renderBody(Context context,SecureConversationViewController callback,
            ConversationMessage message, long accountId) {
        if (!mIsSmimeEnabled) {
            return true;
        }
        // A secure message gets the warning instead of its body when IMAP has not fully loaded it
        // or when an EAS fetch for its id has failed; the method then returns false, and true in
        // every other case, including non-secure messages and other protocols.
        String accountType = HwUtils.getAccountProtocolById(context, accountId);
        if (message != null && message.security > 0) {
            if ("imap".equals(accountType)) {
                if (message.mLoadedStatus != 1) {
                    showSyncNotComView(callback, true);
                    return false;
                } else {
                    showSyncNotComView(callback, false);
                }
            } else if ("eas".equals(accountType)) {
                if (HwUtils.getFetchEasMessageFailedMap().containsKey(message.getId())){
                    // not sync_comp view
                    showSyncNotComView(callback,true);
                    LogUtils.debug(TAG,"fetchEasMessage failed, so return");
                    return false;
                } else {
                    showSyncNotComView(callback, false);
                }
            } else {
                LogUtils.debug(TAG,"do nothing");
            }
        }

        return true;
    }

    /**
     * Showing hides the loading state and the WebView; hiding runs only when the warning is
     * currently visible, so repeated calls with false do not make the WebView visible again.
     */
    private void showSyncNotComView(SecureConversationViewController callback, boolean isShow) {
        if (isShow) {
            callback.dismissLoadingStatus();
            mSyncNotComView.setVisibility(View.VISIBLE);
            callback.changeWebViewVisState(false);
        } else if (mSyncNotComView.getVisibility() == View.VISIBLE) {
            mSyncNotComView.setVisibility(View.GONE);
            callback.changeWebViewVisState(true);
            if (callback.getMessage() != null) {
                LogUtils.debug(TAG,"hide syncNotComView msg:%s",callback.getMessage());
            } else {
                LogUtils.debug(TAG,"hide syncNotComView msg is null");
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.display_cert:
                checkCertEvent();
                break;
            case R.id.install_cert:
                installCert();
                break;
            default:
        }
    }

    @Override
    public void checkCertEvent() {
        if (!mIsSmimeEnabled || mMessage == null) {
            return;
        }
        // Opens the certificate screen with the message id and the fragment's local-trust state,
        // using request code 1, and logs rather than throws when no activity handles the intent.
        Fragment fragment = mCallbacks.getFragment();
        try {
            Intent intent = new Intent(fragment.getActivity(), DisplaySignCertActivity.class);
            intent.putExtra("messageId", mMessage.id);
            intent.putExtra("localTrust", isLocalTrust());
            fragment.startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            LogUtils.error(TAG,"display cert->" + e);
        }
    }


    /**
     * Takes the account id from the last segment of the message's account URI, so a last segment
     * of "12" gives 12; a non-numeric or absent segment makes parseLong throw
     * NumberFormatException, and -1 is returned instead.
     */
    private long getAccountId() {
        try {
            return Long.parseLong(mMessage.accountUri.getLastPathSegment());
        } catch (NumberFormatException e) {
            LogUtils.debug(TAG,"getAccountId -> parse id error:" + e.getMessage());
            return -1L;
        }
    }

    @Override
    public LinearLayout getLinearLayout(boolean isDisplayLayout) {
        // Returns the certificate display container when isDisplayLayout is true, otherwise the
        // install container, or null when S/MIME is off.
        return mIsSmimeEnabled? (isDisplayLayout? mLinearLayoutDisplay:mLinearLayoutInstall):null;
    }

    @Override
    public TextView getDisplayEmailTypeView() {
        return mIsSmimeEnabled?mDisplayEmailType:null;
    }

    @Override
    public void changeSyncNotComViewVisible(boolean isVisible) {
        mSyncNotComView.setVisibility(isVisible ? View.VISIBLE:View.GONE);
    }

    @Override
    public void updateCertMenuItem(Menu menu) {
        if (!mIsSmimeEnabled || menu == null) {
            return;
        }
        MenuItem certLocalItem = menu.findItem(R.id.check_cert);
        if (certLocalItem != null) {
            // The item is visible only when the last rendered message was signed; it stays hidden
            // until a message has been rendered.
            certLocalItem.setVisible(mIsSigned);
        }
    }

    /**
     * Is true only when the callback's fragment is a SecureConversationViewFragment that reports
     * local trust, and false in every other case.
     */
    private boolean isLocalTrust() {
        if (mCallbacks != null && mCallbacks.getFragment() != null &&
                ((mCallbacks.getFragment() instanceof SecureConversationViewFragment))) {
            return ((SecureConversationViewFragment) (mCallbacks.getFragment())).isLocalTrust();
        }
        return false;
    }

    private void installCert() {
        LogUtils.debug(TAG,"install cert called");
        Fragment fragment = mCallbacks.getFragment();
        // Without an attached activity there is nothing to start the settings screen from, so the
        // click is ignored.
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }

        Activity activity = fragment.getActivity();
        Optional<Intent> openSettingIntent = SecureSettingsActivity.getIntentForSecure
                (activity, getAccountId());
        // Settings open only when an intent is returned for this account, using request code 2.
        if (openSettingIntent.isPresent()) {
            try {
                activity.startActivityForResult(openSettingIntent.get(),2);
            } catch (ActivityNotFoundException e) {
                LogUtils.error(TAG, "could not found activity");
            }
        }
    }
}
