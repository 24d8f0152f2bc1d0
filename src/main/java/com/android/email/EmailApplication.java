/*
 * Application object for the mail app. The main process runs full start-up in onCreate: it sets
 * shared contexts, posts deferred jobs to MyHandler about two seconds later, and registers
 * activity-lifecycle and network callbacks. The exchange process takes a much shorter path. The
 * lifecycle observer keeps static state (a started-activity count, the current foreground activity
 * and the list of live activities), which other classes read through static methods such as
 * isFromForeground, getCurrentForegroundActivity and deleteAccountReturned. Before any of this, a
 * second process, or a new instance of the main process while the old pid still runs, gets its own
 * WebView data directory suffix.
 */
package com.android.email;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.android.baseutils.LogUtils;
import com.android.email.preferences.EmailPreferenceMigrator;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.Device;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.utils.NotificationUtils;
import com.android.mail.utils.Utils;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.EmailFaApplication;
import com.huawei.email.service.CleanRecipientAddressService;
import com.huawei.email.service.PeakScheduleReceiver;
import com.huawei.email.utils.SignatureHelper;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailmdm.AccountSettingPresenter;
import com.huawei.emailmdm.MdmDeleteDisabledAccountsTask;
import com.huawei.emailmdm.MdmPolicyManager;
import com.huawei.emailmdm.ScreenCaptureController;
import com.huawei.haf.application.BaseApplication;
import com.huawei.mail.avatar.PhotoConfigsParser;
import com.huawei.mail.utils.AttrUtils;
import com.huawei.mail.utils.ImmersionStyleHelper;
import com.huawei.pluginresources.AppHolder;
import com.huawei.pluginresources.LanguageMgr;
import com.huawei.work.activity.AllInOneActivity;
import com.huawei.work.email.EmailModuleController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("PMD")
public class EmailApplication extends EmailFaApplication {
    private static final String TAG = "EmailApplication";

    /**
     * Shared-preferences file in which setEmailPid stores the last pid seen for each process name
     * and getEmailPid reads it back.
     */
    private static final String EMAIL_PREFERENCES = "com.android.email_preferences";

    /**
     * Every activity created and not yet destroyed in this process, in creation order.
     * ActivityLifecycleObserver adds and removes entries, and deleteAccountReturned finishes them.
     * The list has no synchronization.
     */
    private static ArrayList<Activity> mActivitys = new ArrayList<Activity>();

    /**
     * Count of activities started and not yet stopped. Above zero means foreground, and dropping
     * to zero in onActivityStopped marks the move to background.
     */
    private static int sForegroundActivity = 0;

    /**
     * When true, the next onActivityResumed asks an AllInOneActivity to sync. It is set true in
     * onCreate and on going to background, and cleared after every resume.
     */
    private static boolean sRequestSyncEnabled = false;

    /**
     * Most recently started activity, or null once the started count falls to zero.
     */
    private static Activity sCurrentForegroundActivity;

    /**
     * Created reflectively by HwCustUtils. onActivityResumed checks it for null before calling it.
     */
    private static HwCustEmailApplication mHwCustEmailApplication =
            (HwCustEmailApplication) HwCustUtils.createObj(HwCustEmailApplication.class, new Object[] {});

    /**
     * Set by setEmailApplication on both onCreate paths and returned by getActiveInstance.
     */
    private static EmailApplication sActiveInstance = null;

    /**
     * Time of the resume that requested a sync. onActivityStopped subtracts it from sEnd to report
     * how long the app stayed in the foreground.
     */
    private static long sStart;

    private static long sEnd;

    /**
     * Created only on the main-process path of onCreate. Every delayed helper posts to it, so they
     * must run after it is assigned.
     */
    private MyHandler mHandler = null;

    /**
     * Message codes dispatched in MyHandler.handleMessage.
     */
    private static final int MSG_UPDATE_DEVICE_ID = 10003;

    private static final int MSG_INIT_SIGNATURE = 10006;

    private static final int MSG_REPORT_DB_SIZE = 11101;

    private static final int MSG_INIT_NOTIFICATION_CHANNELS = 10008;

    private static final int MSG_UPDATE_LASTVIEWED_ACCOUNT_TIME = 10001;

    private static final int MSG_CLEAN_RECIPIENTADDRESS_AT_START = 10002;

    static {
        // set preference migrator
        com.android.mail.preferences.PreferenceMigratorHolder
                .setPreferenceMigratorCreator(
                        new com.android.mail.preferences.PreferenceMigratorHolder
                                .PreferenceMigratorCreator() {
                            @Override
                            public com.android.mail.preferences.BasePreferenceMigrator
                            createPreferenceMigrator() {
                                // Registered once when the class loads, so the shared mail code
                                // can obtain an EmailPreferenceMigrator before any instance method
                                // runs.
                                return new EmailPreferenceMigrator();
                            }
                        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        LogUtils.debug(TAG, "onTrimMemory->end:level:" + level);
        // Passes the trim level to HwUtils, which decides whether to mark memory trimming as
        // complete.
        HwUtils.setIsTrimMemoryCompleteIfNeeded(level);
    }

    private void updateDeviceIdIfNeeded(Context context) {
        LogUtils.debug(TAG, "updateDeviceIdIfNeeded");
        // The message carries the context so the handler can pass it to
        // Device.updateDeviceIdIfNeeded two seconds later, off the start-up path.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_DEVICE_ID, context), 2000);
    }

    /**
     * The order matters here. The WebView directory suffix must be chosen before anything can
     * create a WebView, and the handler must exist before the delayed helpers post to it. The
     * exchange process returns early, so none of the later main-process set-up applies to it.
     */
    @Override
    public void onCreate() {

        final long start = System.currentTimeMillis();

        HwUtils.printStartupConsumingLogIfNeeded(TAG, "onCreate->begin", start);
        // Without WebView the process kills itself and returns before any other set-up.
        if (Utils.isWebViewDisabled()) {
            LogUtils.error(TAG, "onCreate: WebView is disabled!");
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        // WebView.setDataDirectorySuffix only works before the first WebView in the process is
        // created, so this runs first.
        setWebviewDataDirectory();

        // The exchange process only runs the superclass set-up, records the active instance and
        // shares the app context. It gets no handler, language install, lifecycle, network or
        // MdmPolicyManager set-up.
        if (HwUtils.isExchangeProcess(this)) {
            super.onCreate();

            setEmailApplication(this);
            setAppContext();
            LogUtils.info(TAG, "onCreate->end for exchange");
            return;
        }

        BaseApplication.setBaseContext(this);

        AppHolder.getInstance().init(getBaseContext());
        LanguageMgr.getInstance().install(this, true);

        // Bound to the main thread's looper, because onCreate runs there. The delayed jobs below
        // therefore run on the main thread unless they start their own threads.
        mHandler = new MyHandler(this);

        disablePeekScheduleReceiverIfNeeded();

        LogUtils.info(TAG, "onCreate->-startupperformance-->-spot-");

        // Save the context for later use
        EmailApplication.setEmailApplication(this);
        // report email db size if above a week
        reportBodyDBSizeAboveWeekDelay();
        // Here the contexts are shared before super.onCreate, whereas the exchange path shares
        // them after it.
        setAppContext();
        HwUtils.setIsApplicationCreate(true);
        Utils.setDeviceSize(this);
        // Recipient-address cleanup, device id, signature set-up and the database-size report are
        // each posted to run about two seconds later.
        cleanRecipientAddressDelayed(this);

        updateDeviceIdIfNeeded(this);

        initSignatureFlagForAllAccounts();

        super.onCreate();

        // Makes the first resumed activity request a sync.
        setIsSyncEnabled(true);

        registerActivityLifecycleCallbacks(new ActivityLifecycleObserver());

        // May fail quietly: a SecurityException is logged and start-up continues without network
        // callbacks.
        regsisterNetworkCallback(this);
        MdmPolicyManager.getInstance().init(this);

        // Notification channels exist only from Android O, so older releases skip them.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            initNotificationChannelsDelay();
        }

        // With S/MIME enabled, every start resets the failed-fetch map and, on a background
        // thread, wipes the cached body text and attachment rows of the messages selected by
        // clearAllEncryptMessageCache.
        if (HwUtility.isEnableSmime()) {
            HwUtils.getFetchEasMessageFailedMap().clear();
            clearAllEncryptMessageCache();
        }

        // Photo configs are parsed on a separate thread, and onCreate does not wait for the
        // result.
        parsePhotoConfigs();

        final long end = System.currentTimeMillis();
        HwUtils.printStartupConsumingLogIfNeeded(TAG, "onCreate->end", end);
    }

    /**
     * Null when no activity is started, because onActivityStopped clears it when the count reaches
     * zero.
     */
    public static Activity getCurrentForegroundActivity() {
        return sCurrentForegroundActivity;
    }

    private void disablePeekScheduleReceiverIfNeeded() {
        if (!HwUtility.isPeakScheduleEnabled()) {
            LogUtils.info(TAG, "disable PeakScheduleReceiver");
            ComponentName peekScheduleReceiver =
                    new ComponentName(this, PeakScheduleReceiver.class);
            // DONT_KILL_APP keeps the running process alive while the receiver component is
            // disabled.
            getPackageManager().setComponentEnabledSetting(peekScheduleReceiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    public static void deleteAccountReturned() {
        if (mActivitys.isEmpty()) {
            return;
        }
        // Copies the list into an array so that removals by onActivityDestroyed cannot change what
        // is being iterated. Finishing goes from newest to oldest.
        Activity[] activities = new Activity[mActivitys.size()];
        activities = mActivitys.toArray(activities);

        for (int i = activities.length - 1; i >= 0; i--) {
            activities[i].finish();
        }
    }

    public static boolean isFromForeground() {
        // True while at least one activity is started and not yet stopped.
        return sForegroundActivity > 0;
    }

    /**
     * Runs the deferred start-up jobs. It holds the application weakly and drops any message that
     * arrives after the application is gone.
     */
    private static final class MyHandler extends Handler {
        private final WeakReference<EmailApplication> mEmailApplication;

        MyHandler(EmailApplication emailApplication) {
            mEmailApplication = new WeakReference<>(emailApplication);
        }

        @Override
        public void handleMessage(Message msg) {
            EmailApplication email = mEmailApplication.get();
            if (email == null) {
                return;
            }

            switch (msg.what) {
                case MSG_UPDATE_LASTVIEWED_ACCOUNT_TIME:
                    HwUtils.lastviewedAccountSync(email);
                    break;

                case MSG_UPDATE_DEVICE_ID:
                    Device.updateDeviceIdIfNeeded(email);
                    break;

                case MSG_REPORT_DB_SIZE:
                    EmailBigDataReport.reportBodyDBSizeAboveWeek(email);
                    break;

                case MSG_INIT_SIGNATURE:
                    SignatureHelper.initSignature(email);
                    break;

                case MSG_CLEAN_RECIPIENTADDRESS_AT_START:
                    LogUtils.debug(TAG, "handleMessage->startService CleanRecipientAddressService");
                    // Builds the service intent from the context carried in the message.
                    handleCleanRecipientAddressIntent(msg);
                    break;

                case MSG_INIT_NOTIFICATION_CHANNELS:
                    initNotificationChannelsInThread(email);
                    break;

                default:
                    break;
            }
        }

        private void handleCleanRecipientAddressIntent(Message msg) {
            // Does nothing unless the message carries a Context. The intent goes to the service
            // singleton through sendIntent rather than startService.
            if (msg.obj instanceof Context) {
                Context context = (Context) msg.obj;
                Intent intent = new Intent(context, CleanRecipientAddressService.class);
                CleanRecipientAddressService cleanRecipientAddressService =
                        CleanRecipientAddressService.getInstance();
                cleanRecipientAddressService.sendIntent(intent);
            }
        }
    }

    /**
     * Delay to clean all recipient address history after {@link #onCreate}.
     */
    private void cleanRecipientAddressDelayed(Context context) {
        LogUtils.debug(TAG, "clean RecipientAddress service delay start!!");

        // The context rides in msg.obj because handleCleanRecipientAddressIntent needs it to build
        // the intent.
        Message msg = mHandler.obtainMessage(MSG_CLEAN_RECIPIENTADDRESS_AT_START, context);
        mHandler.sendMessageDelayed(msg, 2000);
    }

    private void initSignatureFlagForAllAccounts() {
        LogUtils.debug(TAG, "initSignatureFlagForAllAccounts->delay start.");
        // MSG_INIT_SIGNATURE makes the handler call SignatureHelper.initSignature two seconds
        // later.
        mHandler.sendEmptyMessageDelayed(MSG_INIT_SIGNATURE, 2000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtils.info(TAG, "onConfigurationChanged");

        // The exchange process only forwards the change to the superclass and the language
        // manager.
        if (HwUtils.isExchangeProcess(this)) {
            super.onConfigurationChanged(newConfig);
            LanguageMgr.getInstance().onConfigurationChanged(newConfig);
            LogUtils.info(TAG, "onConfigurationChanged->end for exchange");
            return;
        }

        // Cached attribute dimensions are reset before the superclass handles the change.
        // Afterwards the immersion style, font directory and service info list are refreshed.
        AttrUtils.resetAttrDimens();
        super.onConfigurationChanged(newConfig);
        LanguageMgr.getInstance().onConfigurationChanged(newConfig);
        ImmersionStyleHelper.resetStatusForImmersionStyle();
        HwUtils.checkFontDir();
        EmailServiceUtils.getServiceInfoList(this);
    }

    /**
     * Report email db size if above a week.
     */
    private void reportBodyDBSizeAboveWeekDelay() {
        LogUtils.debug(TAG, "reportBodyDBSizeAboveWeekDelay->delay start.");
        // After two seconds the handler calls EmailBigDataReport.reportBodyDBSizeAboveWeek.
        mHandler.sendEmptyMessageDelayed(MSG_REPORT_DB_SIZE, 2000);
    }

    /**
     * Plain static write with no synchronization. In this class the callers are onCreate and the
     * lifecycle callbacks.
     */
    public static void setIsSyncEnabled(boolean enabled) {
        sRequestSyncEnabled = enabled;
    }

    /**
     * Return the active instance of the Email application. The active instance is signaled by the
     * setting of its Email application context. This is not necessarily a singleton and can be
     * null.
     */
    public static EmailApplication getActiveInstance() {
        return sActiveInstance;
    }

    /**
     * Used to set the active instance of an email application object.
     */
    private static void setEmailApplication(EmailApplication emailApplication) {
        sActiveInstance = emailApplication;
    }

    private void regsisterNetworkCallback(Context context) {
        // Requests unrestricted networks over Wi-Fi or cellular. When a request lists two
        // transport types, Android matches a network that has either of them.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        NetworkRequest request = builder.build();
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // mNetworkCallback is an instance field initialised at construction, so it is already
            // set when onCreate reaches this call.
            connectivityManager.registerNetworkCallback(request, mNetworkCallback);
            LogUtils.debug(TAG, "registerNetworkCallback success");
        } catch (SecurityException e) {
            LogUtils.error(TAG, "registerNetworkCallback failed");
        }
    }

    /**
     * When a network becomes available, HwUtils is told asynchronously that the network changed.
     * Losing a network is only logged.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    HwUtils.notifyNetworkChangedAsync(getApplicationContext());
                    LogUtils.debug(TAG, "NetworkCallback-->onAvailable-->ActiveNetworkType"
                            + HwUtils.getActiveNetworkType(getApplicationContext()));
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    LogUtils.debug(TAG, "NetworkCallback-->onLost-->ActiveNetworkType"
                            + HwUtils.getActiveNetworkType(getApplicationContext()));
                }
            };

    private void setAppContext() {
        // Both onCreate paths call this, so HwUtils and EmailBigDataReport always have this
        // application as their context afterwards.
        HwUtils.setAppContext(this);
        EmailBigDataReport.setAppContext(this);
    }

    /**
     * Check all encrypt message cache and delete encrypt message cache.
     */
    private void clearAllEncryptMessageCache() {
        // Runs on its own thread. It selects loaded messages whose security column has the bit
        // with value 16 set and skips those in a drafts mailbox. A mailbox that cannot be restored
        // counts as not drafts, so its message is still cleared.
        new Thread(new Runnable() {
            public void run() {
                Context context = getApplicationContext();
                if (context == null) {
                    return;
                }

                Cursor bodysCursor = null;
                try {
                    String whereClause = "security & 16 > 0 and "
                            + "flagLoaded = 1";

                    bodysCursor = context.getContentResolver().query(
                            EmailContent.Message.MESSAGE_CONTENT_URI, new String[] {
                                    "_id", "mailboxKey"
                            }, whereClause, null, null);

                    // With no cursor returned there is nothing to clear.
                    if (bodysCursor == null) {
                        return;
                    }

                    while (bodysCursor.moveToNext()) {
                        final long msgId = bodysCursor.getLong(0);
                        final long mailboxId = bodysCursor.getLong(1);
                        Mailbox mailbox = Mailbox.restoreMailboxWithId(
                                getApplicationContext(), mailboxId);
                        if (mailbox != null && mailbox.mType == Mailbox.TYPE_DRAFTS) {
                            continue;
                        }

                        // Example: for message id 42, attachment rows are deleted with selection
                        // "messageKey = ?" and argument "42".
                        context.getContentResolver().delete(
                                EmailContent.Attachment.ATT_CONTENT_URI, "messageKey = ? ",
                                new String[] {
                                    Long.toString(msgId)
                                });
                        // The body row is kept, but its five text columns are overwritten with
                        // empty strings.
                        ContentValues cv = new ContentValues();
                        cv.put("htmlContent", "");
                        cv.put("textContent", "");
                        cv.put("htmlReply", "");
                        cv.put("textReply", "");
                        cv.put("introText", "");

                        context.getContentResolver().update(EmailContent.Body.BODY_CONTENT_URI, cv,
                                "messageKey = ?", new String[] {
                                        Long.toString(msgId)
                                });
                    }
                } finally {
                    // The cursor is closed on every exit, including the early return and
                    // exceptions.
                    if (bodysCursor != null) {
                        bodysCursor.close();
                    }
                }
            }
        }).start();
    }

    /**
     * Keeps the static started count, current activity and activity list in step with the
     * lifecycle. It also drives the resume-time sync request, the MdmPolicyManager checks and the
     * custom validation hook.
     */
    static class ActivityLifecycleObserver implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            // When MdmPolicyManager reports its policy on, AccountSettingPresenter may open an
            // activity both here and in onActivityCreated.
            if (MdmPolicyManager.emailMdmEnabled()) {
                AccountSettingPresenter.getInstance().startActivityIfNeed(activity);
            }
            sForegroundActivity++;
            sCurrentForegroundActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            LogUtils.info(TAG, "addEas->Email Goes to Foreground");
            // Only the first resume after onCreate or after going to background requests a sync,
            // because the flag is cleared right after. Example: resuming AllInOneActivity with the
            // flag true records sStart and syncs, while a later resume of another activity does
            // neither.
            if (sRequestSyncEnabled) {
                sStart = System.currentTimeMillis();
                if (activity instanceof AllInOneActivity) {
                    LogUtils.info(TAG, "Email Goes to Foreground");
                    EmailModuleController controller =
                            ((AllInOneActivity) activity).getEmailModule().getController();
                    controller.requestSyncDelayed();
                    controller.checkAccountSecurityOrDelay();
                }
            }
            setIsSyncEnabled(false);

            // Applies the screen-capture policy to each resumed activity and runs the IMAP/POP3
            // restriction task.
            if (MdmPolicyManager.emailMdmEnabled()) {
                ScreenCaptureController.setScreenCaptureState(activity,
                        MdmPolicyManager.isAllowScreenCapture());
                new MdmDeleteDisabledAccountsTask(activity, 2)
                        .processMdmRestrictImapOrPop3();
            }

            if (mHwCustEmailApplication != null) {
                // Receives every resumed activity, so the hook itself must avoid relaunching its
                // own screen.
                mHwCustEmailApplication.startAccountsValidationActivityIfNeeded(activity);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Tracked until onActivityDestroyed so that deleteAccountReturned can finish it.
            mActivitys.add(activity);
            if (MdmPolicyManager.emailMdmEnabled()) {
                AccountSettingPresenter.getInstance().startActivityIfNeed(activity);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            mActivitys.remove(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            /* do nothing */
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            /* do nothing */
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Example: two started activities give a count of 2. Stopping one leaves 1, so the app
            // is still in the foreground. Stopping the other reaches 0, which clears the current
            // activity, re-arms the sync flag and reports sEnd minus sStart.
            sForegroundActivity--;
            if (sForegroundActivity == 0) {
                LogUtils.info(TAG, "Email Goes to Background");
                sCurrentForegroundActivity = null;
                setIsSyncEnabled(true);
                sEnd = System.currentTimeMillis();
                // The stay time is in milliseconds, since both ends come from
                // System.currentTimeMillis.
                EmailBigDataReport.reportData(
                        1095,
                        "{STAY_IN_EMAIL:%d}", sEnd - sStart);
                // Clear the entry flags once the email application goes to background.
                Utils.setIsEnterFromGlobalSearch(false);
                Utils.setIsEnterFromHiVoiceSearch(false);
            }
        }
    } // ActivityLifecycleObserver class

    // init notification for OREO
    private void initNotificationChannelsDelay() {
        LogUtils.info(TAG, "init notification channels.");
        // Two seconds later the handler calls initNotificationChannelsInThread.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_INIT_NOTIFICATION_CHANNELS), 2000L);
    }

    /**
     * Creates the channels on a new thread so the handler's main thread is not blocked.
     */
    private static void initNotificationChannelsInThread(final Context context) {
        new Thread() {
            @Override
            public void run() {
                NotificationUtils.MailNotificationChannel.initNotificationChannels(context);
            }
        }.start();
    }

    private static void parsePhotoConfigs() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PhotoConfigsParser.getInstance().parse();
            }
        }).start();
    }

    /**
     * From API 28, one app's processes cannot share a WebView data directory. A secondary process
     * uses its own name as the suffix. For the main process, the pid stored at the last start is
     * compared with the current pid. If they differ and the old pid is still running, the new pid
     * becomes the suffix. Example: stored pid 1200, new pid 1500 and 1200 still running gives
     * suffix "1500". If 1200 is gone, the default directory is kept.
     */
    private void setWebviewDataDirectory() {
        if (Build.VERSION.SDK_INT >= 28) {
            String packageName = getPackageName();
            String processName = getProcessName(this, packageName);

            if (!packageName.equals(processName)) {
                setDataDirectorySuffix(processName);
            } else {
                int oldPid = getEmailPid(processName);
                int newPid = android.os.Process.myPid();
                if (oldPid != newPid) {
                    LogUtils.info(TAG, "setDataDirectorySuffix processName: "
                            + processName + " oldPid: " + oldPid + " newPid: " + newPid);
                    // The new pid is stored whether or not a suffix is set, so the next start
                    // compares against this one.
                    setEmailPid(processName, newPid);
                    if (isProcessIdRunning(this, oldPid)) {
                        setDataDirectorySuffix(String.valueOf(newPid));
                    }
                }
            }
        }
    }

    private void setEmailPid(String processName, int pid) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(EMAIL_PREFERENCES, MODE_PRIVATE);
        // apply writes asynchronously and does not report failure.
        sharedPreferences.edit().putInt(processName, pid).apply();
    }

    private int getEmailPid(String processName) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(EMAIL_PREFERENCES, MODE_PRIVATE);
        // Returns -1 when no pid is stored for this name, and isProcessIdRunning treats -1 as not
        // running.
        return sharedPreferences.getInt(processName, -1);
    }

    private void setDataDirectorySuffix(String suffix) {
        // Catches the IllegalStateException thrown once a WebView already exists, the
        // IllegalArgumentException thrown for an invalid suffix and any other exception. Each is
        // logged, and the default directory stays in use.
        try {
            WebView.setDataDirectorySuffix(suffix);
            LogUtils.info(TAG, "setDataDirectorySuffix: " + suffix);
        } catch (IllegalStateException e) {
            LogUtils.warn(TAG, "setWebviewDataDirectory->IllegalStateException");
        } catch (IllegalArgumentException e) {
            LogUtils.warn(TAG, "setWebviewDataDirectory->IllegalArgumentException");
        } catch (Exception e) {
            LogUtils.warn(TAG, "setWebviewDataDirectory->" + e.getClass().getSimpleName());
        }
    }

    private boolean isProcessIdRunning(Context i_context, int i_pid) {

        // Returns false for a null context, a pid of -1 or an empty or missing process list.
        // Otherwise it returns true only if some listed process has the given pid.
        if (i_context == null || i_pid == -1) {
            return false;
        }
        ActivityManager manager =
                (ActivityManager) i_context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> lproc = manager.getRunningAppProcesses();
        if (lproc == null || lproc.isEmpty()) {
            LogUtils.warn(TAG, "isProcessIdRunning process list is null or empty");
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo rpi : lproc) {
            if (rpi.pid == i_pid) {
                return true;
            }
        }
        return false;
    }

    private String getProcessName(Context i_context, String i_defaultName) {

        // Matches the current pid against the running processes. If none matches, the default is
        // returned, which is the package name, so setWebviewDataDirectory then treats the process
        // as the main one.
        if (i_context == null) {
            return i_defaultName;
        }
        ActivityManager manager =
                (ActivityManager) i_context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> lproc = manager.getRunningAppProcesses();
        if (lproc == null || lproc.isEmpty()) {
            LogUtils.warn(TAG, "getProcessName process list is null or empty");
            return i_defaultName;
        }

        for (ActivityManager.RunningAppProcessInfo rpi : lproc) {
            if (rpi.pid == android.os.Process.myPid()) {
                return rpi.processName;
            }
        }
        return i_defaultName;
    }
}
