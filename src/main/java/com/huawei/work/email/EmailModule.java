/*
 * Hosts the email feature inside an activity and delegates lifecycle, back, result and state calls
 * to one controller. That controller also serves as its folder, account, conversation-list,
 * updater and error interfaces. The constructor schedules two delayed handler messages, one to
 * enable email services and one to pre-create a shared WebView. The module also offers the account
 * name over NFC as a mailto URI and shows a one-time S/MIME upgrade notice.
 */
package com.huawei.work.email;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.setup.AccountSetupFinal;
import com.android.email.provider.DBHelper;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.TempDirectory;
import com.android.mail.ui.AccountController;
import com.android.mail.ui.ConversationListCallbacks;
import com.android.mail.ui.ConversationUpdater;
import com.android.mail.ui.ErrorListener;
import com.android.mail.ui.FolderController;
import com.android.mail.ui.FolderSelector;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.CommonHelper;
import com.huawei.work.activity.AllInOneActivity;
import com.huawei.work.activity.ModuleTemplate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class EmailModule extends ModuleTemplate implements EmailControllableModule {
    private static final String LOG_TAG = "EmailModule";
    /**
     * Message codes for mHandler; each code selects one deferred startup job.
     */
    private static final int MSG_INIT_WEBVIEW = 10007;
    private static final int MSG_SERVICES_ENABLED = 10201;
    /**
     * The number of milliseconds to delay before calling setServicesEnabled.
     */
    private static final int SERVICE_ENABLE_DELAY_TIME = 2000;

    private Activity mActivity;
    private EmailModuleController mController;
    private AccessibilityManager mAccessibilityManager;
    /**
     * Static so the static NFC callback can read it. It is set through setNfcMessage and shared by
     * all instances.
     */
    private static String sAccountName;

    private Dialog mSmimeUpgradeDialog;

    // WebView instance created ahead of time, after a delay.
    private static volatile WebView sWebviewInstance;
    /**
     * Both delayed jobs are queued at construction and fire about SERVICE_ENABLE_DELAY_TIME ms
     * later on this thread's looper.
     */
    public EmailModule(Activity activity) {
        mActivity = activity;
        TempDirectory.setTempDirectory(mActivity.getApplicationContext());
        setServicesEnabledDelay();
        initWebviewDeley(mActivity);
        // The controller is a ChatModuleController and is held as the general
        // EmailModuleController type.
        mController = new ChatModuleController(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        LogUtils.info(LOG_TAG, "onCreate");
        HwUtils.printStartupConsumingLogIfNeeded(LOG_TAG, "onCreate->begin",
                System.currentTimeMillis());
        mController.onCreate(savedInstanceState);
        mAccessibilityManager = (AccessibilityManager) mActivity
            .getSystemService(Context.ACCESSIBILITY_SERVICE);
        mAccessibilityManager.isEnabled();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);
        if (nfcAdapter != null) {
            // Registers the static callback so an NFC push can send the current account name.
            nfcAdapter.setNdefPushMessageCallback(mNdefHandler, mActivity);
        }
        Utils.setActivityFullScreenIfNeeded(mActivity);
        HwUtils.printStartupConsumingLogIfNeeded(LOG_TAG, "onCreate->end",
                System.currentTimeMillis());
    }

    /**
     * Delay attempting to enable services.
     */
    private void setServicesEnabledDelay() {
        // Delay starting the services for some number of milliseconds.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SERVICES_ENABLED, this), SERVICE_ENABLE_DELAY_TIME);
    }

    /**
     * Runs the deferred startup jobs. Both cases use the activity's application context rather
     * than the message payload.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SERVICES_ENABLED: {
                    EmailProvider.setServicesEnabledAsync(mActivity.getApplicationContext());
                    break;
                }
                case MSG_INIT_WEBVIEW: {
                    initWebView(mActivity.getApplicationContext());
                    break;
                }
                default:
                    break;
            }
        }
    };

    private static void initWebView(Context context) {
        // Only the first call creates the instance, so it is shared across all modules in the
        // process. The time taken is logged.
        if (sWebviewInstance == null) {
            long start = System.currentTimeMillis();
            sWebviewInstance = new WebView(context);
            long end = System.currentTimeMillis();
            LogUtils.info(LOG_TAG, "init webview instance end: " + (end - start));
        }
    }

    private void initWebviewDeley(Context context) {
        LogUtils.info(LOG_TAG, "init webview instance deley start.");
        // The context passed as the message object is ignored by the handler, which uses mActivity
        // instead.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_INIT_WEBVIEW, context), SERVICE_ENABLE_DELAY_TIME);
    }

    public void onConfigurationChanged(final Configuration newConfig) {
        LogUtils.info(LOG_TAG, "onConfigurationChanged->invalidateOptionsMenu");
        mActivity.invalidateOptionsMenu();
        Utils.setActivityFullScreenIfNeeded(mActivity);
        mController.onConfigurationChanged(newConfig);
    }

    public void onDestroy() {
        LogUtils.info(LOG_TAG, "onDestroy");
        mController.onDestroy();
        CommonHelper.dismissContactDialog();
        dismissSmimeUpgradeDialog();
    }

    public boolean onBackPressed() {
        LogUtils.info(LOG_TAG, "onBackPressed");
        return mController.onBackPressed();
    }

    public void onActivityResult(final int request, final int result, final Intent data) {
        mController.onActivityResult(request, result, data);
    }

    public ConversationListCallbacks getListHandler() {
        return mController;
    }

    @Override
    public FolderSelector getFolderSelector() {
        return mController;
    }

    public ConversationUpdater getConversationUpdater() {
        return mController;
    }

    public ErrorListener getErrorListener() {
        return mController;
    }

    @Override
    public FolderController getFolderController() {
        return mController;
    }

    @Override
    public AccountController getAccountController() {
        return mController;
    }

    @Override
    public void addNewAccount() {
        AccountSetupFinal.actionSetupFinal(mActivity, true);
    }

    /**
     * Display the smime upgrade tips.
     */
    public void showSmimeUpgradeDialog() {
        // Skipped once the database flag says the tip should no longer be shown.
        if (!DBHelper.isShowSmimeUpgradeTip(mActivity.getApplicationContext())) {
            LogUtils.info(LOG_TAG, "Encryption algorithm upgrade tips no longer show");
            return;
        }
        // Any dialog already showing is dismissed first, so at most one exists.
        dismissSmimeUpgradeDialog();
        mSmimeUpgradeDialog = createSmimeUpgradeDialog();
        mSmimeUpgradeDialog.show();
    }

    private void dismissSmimeUpgradeDialog() {
        // The reference is cleared only when the dialog was still showing; a dismissed dialog
        // stays referenced until the next call.
        if (mSmimeUpgradeDialog != null && mSmimeUpgradeDialog.isShowing()) {
            mSmimeUpgradeDialog.dismiss();
            mSmimeUpgradeDialog = null;
        }
    }

    private Dialog createSmimeUpgradeDialog() {
        Context context = mActivity.getApplication();
        // Strings come from the application context, while the dialog is built on the activity. It
        // cannot be cancelled by back or an outside touch, and the button with a null listener
        // simply closes it.
        return new AlertDialog.Builder(mActivity).setTitle(context.getString(R.string.encrypt_eamil))
            .setMessage(context.getString(R.string.email_encryption_dialog_messages))
            .setPositiveButton(context.getString(R.string.auth2_got_info), null).setCancelable(false).create();
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    public static void setNfcMessage(String name) {
        sAccountName = name;
    }

    private final NdefMessageMaker mNdefHandler = new NdefMessageMaker();

    /**
     * Builds the NDEF message on demand. A null sAccountName yields null, which sends nothing.
     */
    private static class NdefMessageMaker implements NfcAdapter.CreateNdefMessageCallback {

        @Override
        public NdefMessage createNdefMessage(NfcEvent event) {
            if (sAccountName == null ) {
                return null;
            }
            return getMailtoNdef(sAccountName);
        }

        private static NdefMessage getMailtoNdef(String name) {
            byte[] textBytes;
            try {
                textBytes = URLEncoder.encode(name, "UTF-8").getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                textBytes = name.getBytes(Charset.defaultCharset());
            }
            // The payload is one prefix byte followed by the encoded name, so it is one byte
            // longer than the name bytes.
            byte[] pBase = new byte[textBytes.length + 1];
            pBase[0] = 0x06;//URI Prefix(6) for "mailto:"
            System.arraycopy(textBytes, 0, pBase, 1, textBytes.length);
            // A well-known URI record with an empty id; readers expand the prefix byte and append
            // the rest.
            NdefRecord m = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], pBase);
            return new NdefMessage(new NdefRecord[] {
                    m });
        }
    }

    public EmailModuleController getController() {
        return mController;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mController.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mController.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only AllInOneActivity can report a two-pane layout; any other host is treated as
     * single-pane.
     */
    public boolean isTwoPane() {
        if (mActivity instanceof AllInOneActivity) {
            return ((AllInOneActivity) mActivity).isTwoPane();
        }
        return false;
    }

}
