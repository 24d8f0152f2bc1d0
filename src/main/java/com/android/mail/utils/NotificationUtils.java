/*
 * Posts, groups, caps and cancels this app's status-bar notifications for new mail, and also
 * builds the outbox sending and send-failure notifications. Entry points such as
 * setNewEmailIndicator, sendNotifications and resendNotifications first record unread and unseen
 * counts and new-message server IDs per account and folder. That record is a lazily loaded static
 * NotificationMap, persisted as strings through MailPrefs, and the matching unseen conversations
 * are then queried from the provider. validateNotifications splits them into VIP and normal
 * batches and hands each to sendNewMessageNotifications, which trims the group with
 * getNewNotificationCount and posts one child per conversation under a group summary. Several
 * clear and cancel methods walk the active notifications to drop children and remove a summary
 * once its group is empty. MailNotificationChannel creates the per-account, VIP, send-status and
 * device-management channels on Android 8.0 and later.
 */
package com.android.mail.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import com.android.baseutils.LogUtils;
import com.android.email.NotificationController;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.utility.TextUtilities;
import com.android.mail.MailIntentHandlerThread;
import com.android.mail.browse.MessageCursor;
import com.android.mail.preferences.AccountPreferences;
import com.android.mail.preferences.FolderPreferences;
import com.android.mail.preferences.MailPrefs;
import com.android.mail.preferences.VipPreferences;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.Message;
import com.android.mail.providers.MessageInfo;
import com.android.mail.providers.UIProvider;
import com.google.android.mail.common.html.parser.HTML;
import com.google.android.mail.common.html.parser.HTML4;
import com.google.android.mail.common.html.parser.HtmlDocument;
import com.google.android.mail.common.html.parser.HtmlTree;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.RingtoneUtil;
import com.huawei.emailmdm.AccountSettingPresenter;
import com.huawei.emailmdm.MdmPolicyManager;
import com.huawei.mail.providers.UiVipMember;
import com.huawei.mail.utils.EmailOperatorCustomization;
import com.huawei.mail.utils.MessagingExceptionStrings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class NotificationUtils {
    /** A map of account/folder pair to unread/unseen counts and new server ids. */
    private static NotificationMap sActiveNotificationMap;
    /**
     * Read once when the class loads: true only when the system property
     * ro.config.outgoing_mail_notify is exactly "true". Together with a non-null mCust it decides
     * whether createNewMessageNotification builds a notification for a successful send.
     */
    private static boolean outgoing_mail_notification = "true".equals(HwUtility.operateSystemPropertiesString(
            "ro.config.outgoing_mail_notify", "false", "get"));

    private static final String LOG_TAG = "NotifUtils";
    // Constants for the outbox sending notification
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String CANCEL_SENDING_ACTION =
        "com.android.mail.action.notification.CANCEL_SENDING";
    /**
     * Upper bound on all of this app's active notifications used by getNewNotificationCount; with
     * 45 already active and no children in the target group, at most 5 new children fit.
     */
    private static final int MAX_NOTIFICATION_SIZE = 50;
    /**
     * Caps how many children getNewNotificationCount lets one group hold after a post, however
     * much room MAX_NOTIFICATION_SIZE would leave.
     */
    private static final int MAX_NOTIFICATION_GROUP_SIZE = 8;
    /**
     * Last server-ID list notified per folder, keyed by getFolderNotificationId.
     * getUnSeenConversations compares against it through isStopNotify to drop a repeated call
     * carrying the same IDs, and overwrites it after each query that returns rows.
     */
    private static SparseArray<LastNotificationInfo> sLastNotificaitons = new SparseArray();
    public static final Uri MAILBOX_URI = Uri.parse("content://com.android.email.provider/mailbox");
    private static final Uri MAIL_NOTIFICATION_URI =
        Uri.parse("content://com.android.email.provider/uimessage");
    /**
     * Hands HtmlTree a new MailMessagePlainTextConverter for each conversion, because that
     * converter keeps the end position of the elided block it is skipping in an instance field.
     */
    private static final HtmlTree.ConverterFactory MESSAGE_CONVERTER_FACTORY =
            new HtmlTree.ConverterFactory() {
        @Override
        public HtmlTree.Converter<String> createInstance() {
            return new MailMessagePlainTextConverter();
        }
    };
    /**
     * Customization hook created through HwCustUtils; every use below checks it for null first.
     * When it is null the customized vibrate and tone steps are skipped and the draft-move
     * restriction counts as off.
     */
    private static HwCustNotificationUtils mCust = (HwCustNotificationUtils) HwCustUtils
            .createObj(HwCustNotificationUtils.class, new Object[0]);

    /**
     * 静态内部类，创建通知channel.
     * 1. VIP邮件  static final String VIP_IMPORTANCE_CHANNEL_ID = "email_vip_channel_id"
     * 2. 发送邮件 static final String SEND_MAIL_STATUS_CHANNEL_ID = "email_send_mail_status_channel_id"
     * 3. 普通邮件 static final String NOTIFICATION_NORMAL_CHANNEL_ID = "email_normal_channel_id_"
     * 4. 设备管理 static final String MDM_NOTIFICATION_CHANNEL_ID = "email_mdm_channel_id"
     */
    public static class MailNotificationChannel {
        /**
         * VIP频道id.
         */
        static final String VIP_IMPORTANCE_CHANNEL_ID = "email_vip_channel_id";

        /**
         * 发送邮件状态频道id.
         */
        static final String SEND_MAIL_STATUS_CHANNEL_ID = "email_send_mail_status_channel_id";

        /**
         * 普通邮件频道ID.
         */
        private static final String NOTIFICATION_NORMAL_CHANNEL_ID = "email_normal_channel_id_";


        /**
         * 设备管理频道ID.
         */
        private static final String MDM_NOTIFICATION_CHANNEL_ID = "email_mdm_channel_id";

        /**
         * 初始化Email app中所有的channel. android 8.0以下系统版本无效果
         *
         * @param context 上下文对象
         */
        public static void initNotificationChannels(Context context) {
            // A null context is rejected before any channel work. Then the shared VIP and
            // send-status channels are set up, followed by one channel per real account; combined
            // accounts get none because a channel ID is built from a single email address.
            if (context == null) {
                LogUtils.error(LOG_TAG, "initNotificationChannels context is null");
                return;
            }
            initVIPChannel(context);
            initSendMailStatusChannel(context);
            Account[] accounts = AccountUtils.getAccounts(context);
            for (int i = 0; i < accounts.length; i++) {
                Account account = accounts[i];
                if (!account.isCombinedAccount()) {
                    initAccountChannel(context, account);
                }
            }
        }

        /**
         * Recreates the VIP channel only when it is missing or its stored name differs from the
         * current localized string. Calling createNotificationChannel on an existing ID updates
         * just user-visible fields such as the name, so the ringtone and vibration chosen here
         * matter only when the channel is first made.
         */
        private static void initVIPChannel(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                String channeName = context.getString(R.string.mailbox_name_display_vip);
                NotificationChannel vipChannel =
                        notificationManager.getNotificationChannel(VIP_IMPORTANCE_CHANNEL_ID);

                // 首次建立频道，或语言变更时，VIP邮箱的通知channelName变更
                if (vipChannel == null || !channeName.equals(vipChannel.getName())) {
                    // The ringtone comes from the VIP preferences and follows the system
                    // notification tone when that option is set. An empty result falls back to the
                    // default ringtone rather than leaving the channel without a sound.
                    VipPreferences vipPrefs = new VipPreferences(context);
                    String ringtoneUri = RingtoneUtil.getRingtoneUri(context,
                            vipPrefs.isFollowSystemNotification(),
                            vipPrefs.getNotificationRingtoneUri());
                    if (TextUtils.isEmpty(ringtoneUri)) {
                        ringtoneUri = RingtoneUtil.getDefaultRingtoneUri(context).toString();
                    }
                    boolean vibrate = vipPrefs.isNotificationVibrateEnabled();
                    LogUtils.info(LOG_TAG, "initVIPChannel");
                    vipChannel = initNotificationChannel(VIP_IMPORTANCE_CHANNEL_ID,
                            channeName, NotificationManager.IMPORTANCE_DEFAULT,
                            ringtoneUri, vibrate);
                    notificationManager.createNotificationChannel(vipChannel);
                }
            }
        }

        /**
         * 初始化新的channel： sendmail status.
         * @param context  调用对象
         */
        private static void initSendMailStatusChannel(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Uses IMPORTANCE_LOW and a null ringtone, which initNotificationChannel turns
                // into a channel with no sound set. As with the VIP channel, it is rebuilt when
                // the localized name changes.
                String channeName = context.getString(R.string.send_mail_status);
                NotificationChannel channel =
                        notificationManager.getNotificationChannel(SEND_MAIL_STATUS_CHANNEL_ID);

                // 首次建立频道，或语言变更时，"sendmail status"的通知channelName变更
                if (channel == null || !channeName.equals(channel.getName())) {
                    LogUtils.info(LOG_TAG, "initSendMailStatusChannel");
                    channel =
                            initNotificationChannel(SEND_MAIL_STATUS_CHANNEL_ID,
                                    channeName, NotificationManager.IMPORTANCE_LOW, null, false);
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }

        /**
         * 初始化新的普通邮件channel. android 8.0以下系统版本无效果
         *
         * @param context 上下文环境
         * @param accountId 账号ID
         */
        public static void initAccountChannel(Context context, long accountId) {
            // Looks the account up by ID through the provider; when no row comes back, the null
            // account is logged and ignored by the overload below.
            Account account = getNotificationAccount(context, accountId);
            initAccountChannel(context, account);
        }

        /**
         * 初始化新的普通邮件channel. android 8.0以下系统版本无效果
         *
         * @param context 上下文环境
         * @param account 账号
         */
        private static void initAccountChannel(Context context, Account account) {
            if (account == null) {
                LogUtils.warn(LOG_TAG, "initAccountChannel-->account is null");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String emailAddress = account.getEmailAddress();
                if (TextUtils.isEmpty(emailAddress)) {
                    LogUtils.warn(LOG_TAG, "initAccountChannel-->emailAddress is empty");
                    return;
                }

                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                String channelId = getChannelId(emailAddress, false);
                NotificationChannel channel =
                        notificationManager.getNotificationChannel(channelId);
                // An existing channel is left untouched, so settings the user changed in the
                // system UI survive; the folder preferences only seed a new channel.
                if (channel == null) {
                    // The account is passed in, so the -1 ID is never used for a lookup. The
                    // bundle holds the default inbox's preferences, or is empty when that inbox
                    // cannot be found, in which case the getString and getBoolean defaults below
                    // apply: default ringtone, notifications on, no vibration.
                    Bundle bundle = setupSoundAndVibration(context, -1L, account);
                    String defaultRingtone = RingtoneUtil.getDefaultRingtoneUri(context).toString();
                    String ringtoneUri =
                            bundle.getString("key_ringtone_uri", defaultRingtone);
                    LogUtils.info(LOG_TAG, "initAccountChannel channelId = " + channelId +
                            ", emailAddress = " + HwUtils.convertAddress(emailAddress));
                    // A stored ringtone that no longer resolves is replaced with the default one
                    // before it is fixed into the channel.
                    if (!RingtoneUtil.isUriValid(context, ringtoneUri)) {
                        ringtoneUri = defaultRingtone;
                    }
                    // Notifications turned off in the inbox preferences still create the channel,
                    // but with IMPORTANCE_NONE.
                    int importance =
                            bundle.getBoolean("key_notification_enabled", true) ?
                                    NotificationManager.IMPORTANCE_DEFAULT
                                    : NotificationManager.IMPORTANCE_NONE;
                    channel = initNotificationChannel(channelId, emailAddress,
                            importance, ringtoneUri, bundle.getBoolean("key_vibrate", false));
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }

        /**
         * 初始化"设备管理"通知频道
         * .MDM设备管理场景下，如果之前是其他语言，切换到该语言时，需要修改预置的channelName name
         * .切HOME首次创建时，或语言变更时 channelName需要变更
         *
         * @param context 调用环境
         * @param isLanguageChange 方法被调用的场景（语言变更后，首次切HOME）
         */
        public static void initMDMChannel(Context context, boolean isLanguageChange) {
            if (context == null) {
                LogUtils.warn(LOG_TAG, "initMDMChannel-->context is null");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel =
                        notificationManager.getNotificationChannel(MDM_NOTIFICATION_CHANNEL_ID);
                String channelName = context.getString(R.string.mobile_device_manager);
                // Unlike the other channels, this one is not created just because it is missing.
                // With isLanguageChange false and no existing channel nothing happens, so first
                // creation depends on a caller passing true. An existing channel with a stale name
                // is rebuilt with the default notification sound and vibration on.
                if (isLanguageChange
                        || (channel != null && !channelName.equals(channel.getName()))) {
                    LogUtils.info(LOG_TAG, "initMDMChannel init or change name");
                    channel =
                            initNotificationChannel(MDM_NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT,
                                    Settings.System.DEFAULT_NOTIFICATION_URI.toString(), true);
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }

        /***
         * 初始化通知频道
         *
         * @param channeId 频道ID
         * @param channelName 频道名
         * @param importance 重要性
         * @param ringtoneUri 铃声Uri
         * @param shouldVibrate 是否支持震动
         * @return NotificationChannel
         */
        private static NotificationChannel initNotificationChannel(String channeId,
                String channelName, int importance, String ringtoneUri,
                boolean shouldVibrate) {
            // Builds but does not register the channel; every caller passes the result to
            // createNotificationChannel. Lights are always enabled and vibration follows
            // shouldVibrate.
            LogUtils.info(LOG_TAG,
                    "initNotificationChannel importance = %d,  ringtoneUri = %s, vibrate = %s",
                    importance, ringtoneUri, shouldVibrate);
            NotificationChannel notificationChannel =
                    new NotificationChannel(channeId, channelName, importance);
            notificationChannel.enableVibration(shouldVibrate);
            notificationChannel.enableLights(true);
            // A non-empty URI becomes the channel sound with notification usage. An empty or null
            // one sets Uri.EMPTY instead of a ringtone and logs that the channel has no sound.
            if (!TextUtils.isEmpty(ringtoneUri)) {
                notificationChannel.setSound(Uri.parse(ringtoneUri),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build());
            } else {
                notificationChannel.setSound(Uri.EMPTY,
                        Notification.AUDIO_ATTRIBUTES_DEFAULT);
                LogUtils.warn(LOG_TAG, "initNotificationChannel set no sound channelID: " + channeId);
            }
            return notificationChannel;
        }

        /***
         * 删除指定邮箱地址创建的频道 android 8.0以下系统版本无效果
         *
         * @param context 上下文环境
         * @param emailAddress 邮箱地址
         */
        public static void deleteAccountChannel(Context context, String emailAddress) {
            // Empty or null addresses are rejected first. Otherwise the ID is derived exactly as
            // in initAccountChannel, so any letter case of the address reaches the same channel.
            if (TextUtils.isEmpty(emailAddress)) {
                LogUtils.warn(LOG_TAG, "deleteAccountChannel emailAddress in empty.");
                return;
            }

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = getChannelId(emailAddress, false);
            if (notificationManager.getNotificationChannel(channelId) != null) {
                LogUtils.info(LOG_TAG, "deleteAccountChannel channelId = " + channelId +
                        ", emailAddress = " + HwUtils.convertAddress(emailAddress));
                notificationManager.deleteNotificationChannel(channelId);
            }
        }

        /***
         * 获取通知频道id
         *
         * @param emailAddress 邮箱地址
         * @param isVip 是否是VIP邮箱
         * @return 频道ID
         */
        public static String getChannelId(String emailAddress, boolean isVip) {
            // VIP mail shares one channel across all accounts, so the address is ignored. For
            // normal mail the lowercase address hash is XORed with 1 and appended to the prefix; a
            // null address leaves just the prefix.
            if (isVip) {
                return VIP_IMPORTANCE_CHANNEL_ID;
            }

            String channelId = NOTIFICATION_NORMAL_CHANNEL_ID;
            if (emailAddress != null) {
                channelId += emailAddress.toLowerCase(Locale.US).hashCode() ^ 1;
            } else {
                LogUtils.warn(LOG_TAG, "getChannelId: address is null");
            }
            return channelId;
        }
    }

    /**
     * Returns true only when a previous notification for the folder exists and its server-ID list
     * equals the new one element by element, in order. ["a","b"] against ["b","a"] returns false,
     * and the folder is notified again.
     */
    private static boolean isStopNotify(LastNotificationInfo lastNotificaiton,
            ArrayList<String> newEmailServerIds) {
        if ((lastNotificaiton != null) && (lastNotificaiton.mNewServerIds != null)) {
            return lastNotificaiton.mNewServerIds.equals(newEmailServerIds);
        }
        LogUtils.warn(LOG_TAG, "serverIds is null");
        return false;
    }

    /** Clears the stored notification map and persists the empty state. */
    public static void clearAllNotfications(Context context) {
        LogUtils.verbose(LOG_TAG, "Clearing all notifications.");

        final NotificationMap map = getNotificationMap(context);
        map.clear();
        map.saveNotificationMap(context);
    }


    /**
     * Identifies a notification slot by account and folder. Equality and hashCode use only the
     * framework account from getAccountManagerAccount and the folder's own equals and hashCode, so
     * two Account objects for the same framework account match even if other fields differ.
     */
    private static class NotificationKey {
        public final Account account;
        public final Folder folder;

        public NotificationKey(Account account, Folder folder) {
            this.account = account;
            this.folder = folder;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof NotificationKey)) {
                return false;
            }

            final NotificationKey other = (NotificationKey) obj;
            return account.getAccountManagerAccount().equals(
                    other.account.getAccountManagerAccount()) && folder.equals(other.folder);
        }

        @Override
        public String toString() {
            // Passes both names through HwUtils.convertAddress so the key can be logged.
            return HwUtils.convertAddress(account.getDisplayName()) + " " +
                    HwUtils.convertAddress(folder.name);
        }

        @Override
        public int hashCode() {
            return account.getAccountManagerAccount().hashCode() ^ folder.hashCode();
        }
    }

    /**
     * Two concurrent maps share the same keys: mMap holds the (unread, unseen) count pair and
     * mEmailServerIdsMap the server IDs of the newest messages. keySet, remove and clear act on
     * mMap only, so a server-ID list stays in its map after the count pair is removed.
     */
    private static final class NotificationMap {
        private final ConcurrentMap<NotificationKey, Pair<Integer, Integer>> mMap =
                new ConcurrentHashMap<NotificationKey, Pair<Integer, Integer>>();
        private final ConcurrentHashMap<NotificationKey, ArrayList<String>>
            mEmailServerIdsMap = new
                ConcurrentHashMap<NotificationKey, ArrayList<String>>();

        public Set<NotificationKey> keySet() {
            return mMap.keySet();
        }

        public Pair<Integer, Integer> remove(NotificationKey key) {
            return mMap.remove(key);
        }

        public void clear() {
            mMap.clear();
        }

        /**
         * Returns null rather than 0 when the key has no entry; saveNewEmailServerIds and
         * saveNotificationMap use this to tell an absent key from a zero count.
         */
        public Integer getUnread(NotificationKey key) {
            Pair<Integer, Integer> countPair = mMap.get(key);
            if (countPair != null) {
                return countPair.first;
            } else {
                return null;
            }
        }

        public Integer getUnseen(NotificationKey key) {
            Pair<Integer, Integer> countPair = mMap.get(key);
            if (countPair != null) {
                return countPair.second;
            } else {
                return null;
            }
        }

        public ArrayList<String> getNewEmailServerIds(NotificationKey key) {
            return mEmailServerIdsMap.get(key);
        }

        /**
         * Always replaces the count pair. A null ID list leaves any earlier list for the key in
         * place instead of clearing it.
         */
        public void put(NotificationKey key, int unreadCount, int unseenCount,
                ArrayList<String> newEmailServerIds) {
            Pair<Integer, Integer> pair = new Pair<Integer, Integer>(unreadCount, unseenCount);
            mMap.put(key, pair);
            if (newEmailServerIds != null) {
                mEmailServerIdsMap.put(key, newEmailServerIds);
            }
        }

        /**
         * Load notification map from Persisted Preference
         * @param context Context to get preference from
         */
        public synchronized void loadNotificationMap(Context context) {
            // Each persisted entry has five space-separated fields: account URI, folder URI,
            // unread, unseen, and server IDs joined by '/'. For example "<accountUri> <folderUri>
            // 4 2 s1/s2" restores unread 4, unseen 2 and IDs [s1, s2]. Entries with a different
            // field count, or whose account or folder no longer queries, are skipped.
            if (context == null) {
                LogUtils.warn(LOG_TAG, "context is null");
                return;
            }
            MailPrefs mailPrefs = MailPrefs.get(context);
            Set<String> notificationSet = mailPrefs.getActiveNotificationSet();
            if (notificationSet == null || notificationSet.isEmpty()) {
                LogUtils.warn(LOG_TAG, "notificationSet is empty");
                return;
            }
            for (String notificationStr : notificationSet) {
                // TextUtils.split keeps trailing empty fields, so an entry saved with no IDs still
                // has five parts. Splitting its empty last field on '/' yields a list holding one
                // empty string.
                final String[] parts = TextUtils.split(notificationStr, " ");
                if (parts.length != 5) {
                    continue;
                }

                Account account;
                Optional<Account> accountsOptional = getAccountByUri(context, Uri.parse(parts[0]));

                if (accountsOptional.isPresent()) {
                    account = accountsOptional.get();
                } else {
                    continue;
                }

                Folder folder;
                Optional<Folder> foldersOptional = getFolderByUri(context, Uri.parse(parts[1]));

                if (foldersOptional.isPresent()) {
                    folder = foldersOptional.get();
                } else {
                    continue;
                }

                NotificationKey key = new NotificationKey(account, folder);
                int unread = HwUtils.parseInt(parts[2], 0);
                int unseen = HwUtils.parseInt(parts[3], 0);
                String[] token = parts[4].split("/");
                ArrayList<String> emailServerIds = new ArrayList<>();
                for (int i = 0; i < token.length; i++) {
                    emailServerIds.add(i, token[i]);
                }
                put(key, unread, unseen, emailServerIds);
            }
        }

        /**
         * Reads only the first row of the account query and closes the cursor in finally; a null
         * URI, a null cursor or no rows give an empty Optional.
         */
        private static Optional<Account> getAccountByUri(Context context, Uri accountUri) {
            if (accountUri == null) {
                LogUtils.warn(LOG_TAG, "getAccountByUri: uri is null");
                return Optional.empty();
            }

            Cursor c = null;
            try {
                c = context.getContentResolver().query(accountUri, UIProvider.ACCOUNTS_PROJECTION,
                        null, null, null);

                if (c != null && c.moveToFirst()) {
                    return Optional.of(new Account(c));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return Optional.empty();
        }

        private static Optional<Folder> getFolderByUri(Context context, Uri folderUri) {
            if (folderUri == null) {
                LogUtils.warn(LOG_TAG, "getFolderByUri: uri is null");
                return Optional.empty();
            }

            Cursor c = null;
            try {
                c = context.getContentResolver().query(folderUri, UIProvider.FOLDERS_PROJECTION,
                        null, null, null);

                if (c != null && c.moveToFirst()) {
                    return Optional.of(new Folder(c));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return Optional.empty();
        }

        /**
         * Save notification map to Persisted Preference
         * @param context Context to store preference in
         */
        public synchronized void saveNotificationMap(Context context) {
            // Rebuilds the whole set from the live map and replaces the cached set in one call, so
            // keys removed since the last save drop out of preferences. Synchronized with
            // loadNotificationMap on the same map instance.
            final Set<String> notifications = Sets.newHashSet();

            for (NotificationKey key : keySet()) {
                final Integer unread = getUnread(key);
                final Integer unseen = getUnseen(key);
                StringBuffer mails = new StringBuffer();
                // A key removed by another thread between keySet and get has null counts and is
                // skipped rather than written as "null".
                if (unread == null || unseen == null) {
                    continue;
                }

                final Account account = key.account;
                final Folder folder = key.folder;
                final ArrayList<String> newEmailServerIds = getNewEmailServerIds(key);
                if (newEmailServerIds != null) {
                    // Joins IDs with '/' and no trailing separator, so [s1, s2, s3] becomes
                    // "s1/s2/s3". A missing list leaves the last field empty; loadNotificationMap
                    // splits the same format back.
                    int listSize = newEmailServerIds.size();
                    for (int i = 0; i < listSize; i++) {
                        if (i == newEmailServerIds.size() - 1) {
                            mails.append(newEmailServerIds.get(i));
                        } else {
                            mails.append(newEmailServerIds.get(i));
                            mails.append("/");
                        }
                    }
                }

                final String notification = TextUtils.join(" ", new String[] {
                        account.uri.toString(),
                        folder.folderUri.fullUri.toString(),
                        unread.toString(),
                        unseen.toString(),
                        mails.toString()
                });
                notifications.add(notification);
            }

            MailPrefs mailPrefs = MailPrefs.get(context);
            mailPrefs.cacheActiveNotificationSet(notifications);
        }
    }

    /**
     * Lazily creates the single map and loads it from preferences on first use. Class-level
     * synchronization keeps two first callers from each building a map; later calls never use
     * their context for loading.
     */
    private static synchronized NotificationMap getNotificationMap(Context context) {
        if (sActiveNotificationMap == null) {
            sActiveNotificationMap = new NotificationMap();
            sActiveNotificationMap.loadNotificationMap(context);
        }

        return sActiveNotificationMap;
    }

    /**
     * Cancel all outstanding new message notifications, except login-failed ones.
     */
    public static void cancelAllConversationNotifications(Context context) {
        // getActiveNotifications lists this app's posted notifications, so the loop cancels
        // new-mail, outbox and other notifications alike, sparing only IDs that match an account's
        // login-failed notification. The stored map is cleared afterwards.
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        StatusBarNotification[] notificationArray = nm.getActiveNotifications();
        LogUtils.info(LOG_TAG, "Clearing all notifications.");

        for (StatusBarNotification activeNotification : notificationArray) {
            int noticeId = activeNotification.getId();
            if(!isLoginFailedNotificationId(noticeId)){
                nm.cancel(noticeId);
            }
        }
        clearAllNotfications(context);
    }

    private static boolean isLoginFailedNotificationId(int noticeId){
        // Checks the ID against the login-failed notification ID of every account returned by
        // EmailProvider.getAccountList; the caller repeats this for each active notification.
        List<Long> accountList = EmailProvider.getAccountList();
        for(int i = 0, size = accountList.size();i < size;i++){
            if(noticeId == NotificationController.getLoginFailedNotificationId(accountList.get(i))){
                LogUtils.info(LOG_TAG, "escape login-failed notification id.");
                return true;
            }
        }
        return false;
    }

    /**
     * Resend all notifications when the locale has changed.
     */
    public static void cancelAndResendNotificationsOnLocaleChange(Context context) {
        // Passes no account filter and no cancel, so every stored key is re-posted. With a null
        // accountUri, each folder is re-queried for all of its unseen messages rather than its
        // stored server IDs.
        LogUtils.info(LOG_TAG, "cancelAndResendNotificationsOnLocaleChange");
        resendNotifications(context, false, null, null);
    }

    /**
     * Resend the notifications stored in the notification map, optionally limited to one account.
     */
    public static void resendNotifications(Context context, boolean cancelExisting,
            Uri accountUri, FolderUri affectedFolder) {
        LogUtils.info(LOG_TAG, "resendNotifications cancelExisting " +
                cancelExisting);
        // cancelAll also removes outbox and login-failed notifications, which the loop below does
        // not re-post.
        if (cancelExisting) {
            LogUtils.debug(LOG_TAG, "resendNotifications - cancelling all");
            final NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        }
        final NotificationMap map = getNotificationMap(context);
        final Set<NotificationKey> keys = map.keySet();
        final HashMap<Long, Folder> folderMap = new HashMap<>();
        final HashMap<Account, ArrayList<Conversation>> accountMap =
                new HashMap<Account, ArrayList<Conversation>>();
        for (NotificationKey key : keys) {
            final Folder folder = key.folder;
            final int notifyId = getNotificationId(key.account.getAccountManagerAccount(), folder);
            // With an account filter, keys of other accounts are skipped; with a null filter every
            // key is re-posted.
            boolean noResend = accountUri != null && !Objects.equal(accountUri,
                    key.account.uri);

            if (noResend) {
                LogUtils.info(LOG_TAG,
                        "resendNotifications  - not resending account " + accountUri);
                continue;
            }
            LogUtils.info(LOG_TAG, "resendNotifications - resending %s / %s",
                    key.account.uri, folder.folderUri);
            ArrayList<String> newEmailServerIds = null;
            // Stored server IDs are used only for an account-scoped resend. Otherwise they stay
            // null, so getUnSeenConversations queries all unseen messages of the folder.
            if(accountUri != null) {
                newEmailServerIds = map.getNewEmailServerIds(key);
            }

            // A pending undo notification is shown again instead of the new mail notification
            NotificationActionUtils.NotificationAction na =
                    NotificationActionUtils.UNDO_NOTIFICATIONS.get(notifyId);
            if (na != null) {
                // Re-posts the pending undo notification for this key instead of new-mail
                // notifications and skips the conversation query.
                NotificationActionUtils.createUndoNotification(context,
                        na);
                continue;
            }

            // onceOrSystem is true here, which bypasses the duplicate-ID check so a resend is not
            // suppressed by IDs that were already notified.
            ArrayList<Conversation> conversations = getUnSeenConversations(
                    context, key.account, folder, newEmailServerIds, true);

            // Null means the query gave no rows or no cursor; such folders are not added to
            // folderMap.
            if (conversations == null) {
                continue;
            } else {
                folderMap.put(folder.id, folder);
            }
            // Conversations from several folders of one account are merged into one list, so the
            // next loop posts one batch per account.
            ArrayList<Conversation> accountList = accountMap.get(key.account);
            if (accountList == null) {
                accountMap.put(key.account, conversations);
            } else {
                accountList.addAll(conversations);
            }
        }

        if (!accountMap.isEmpty()) {
            for (Map.Entry<Account, ArrayList<Conversation>> entry : accountMap.entrySet()) {
                Account targetAccount = entry.getKey();
                ArrayList<Conversation> accountConversations = entry.getValue();
                if (accountConversations == null) {
                    continue;
                }
                // The cache starts with no folder, so sendNewMessageNotifications resolves each
                // conversation's folder from folderMap by its mailboxKey. getAttention is true and
                // the resend flag is passed on to getConfigurationNotification.
                NotificationCache cache = new NotificationCache(context, targetAccount, null, 0,
                        true);
                cache.setResend(true);
                NotificationUtils.validateNotifications(cache, folderMap,
                        accountConversations);
            }
        }
    }

    /**
     * Displays or cancels a notification that there is new mail. If unseenCount is 0, any
     * existing notification for the folder is canceled.
     * @param context a non-null {@link Context}
     * @param unreadCount number of unread messages
     * @param unseenCount number of unseen messages
     * @param account a non-null {@link Account}
     * @param folder a non-null {@link Folder}
     * @param newEmailServerIds server ids of the new messages
     * @param getAttention if notification should get audio and vibration
     */
    public static void setNewEmailIndicator(Context context, int unreadCount, int unseenCount,
            Account account, Folder folder, ArrayList<String> newEmailServerIds,
            boolean getAttention) {
        // Counts and server IDs are saved before the undo and duplicate checks, so preferences
        // stay current even when nothing is posted. getUnSeenConversations returns null for an
        // empty or repeated ID list, and then nothing is posted.
        if (account == null || folder == null) {
            LogUtils.warn(LOG_TAG, "setNewEmailIndicator: account or folder is null.");
            return;
        }

        LogUtils.info(LOG_TAG, "setNewEmailIndicator unreadCount = %d, " +
                "unseenCount = %d, account = %s, folder = %s, getAttention = %b",
                unreadCount, unseenCount, HwUtils.convertAddress(account.getDisplayName()),
                folder.folderUri, getAttention);
        // The undo lookup here uses the per-folder ID from getFolderNotificationId, while
        // resendNotifications looks undo entries up with getNotificationId.
        int notifyId = getFolderNotificationId(account.getAccountManagerAccount(), folder);

        saveNewEmailServerIds(context, unreadCount, unseenCount, account,
                folder, newEmailServerIds);
        final NotificationActionUtils.NotificationAction na =
            NotificationActionUtils.UNDO_NOTIFICATIONS.get(notifyId);

        // No new mail notification while an undo notification is pending for this folder
        if (na != null) {
            return;
        }
        final ArrayList<Conversation> conversations = getUnSeenConversations(
                context, account, folder, newEmailServerIds, false);
        if (conversations == null) return;
        // Built with the real folder, so all conversations are posted under that folder and no
        // folderMap is needed.
        NotificationCache cache = new NotificationCache(context, account, folder,
                0, getAttention);
        cache.setResend(false);
        NotificationUtils.validateNotifications(cache, null, conversations);
    }

    /**
     * Update {@link #sActiveNotificationMap} with an updated {@link NotificationKey} count.
     * As a consequence of that, sync this updated data in SharedPreferences.
     */
    private static void saveNewEmailServerIds(Context context, int unreadCount, int unseenCount,
            Account account, Folder folder, ArrayList<String> newEmailServerIds) {
        // With unseenCount 0, the folder's notifications are cancelled only when the map already
        // had counts for the key, and then the key is removed. Otherwise the pair and IDs are
        // stored. Either way the map is persisted right away.
        final NotificationMap map = getNotificationMap(context);
        final NotificationKey key = new NotificationKey(account, folder);
        if (unseenCount == 0) {
            LogUtils.debug(LOG_TAG, "setNewEmailIndicator - cancelling %s / %s",
                    HwUtils.convertAddress(account.getDisplayName()), folder.persistentId);
            final Integer prevUnseen = map.getUnseen(key);
            if (prevUnseen != null) {
                cancelFolderNotifications(context, key, false);
            }

            map.remove(key);
        } else {
            LogUtils.debug(LOG_TAG, "setNewEmailIndicator - update count for: %s / %s " +
                    "to: unread: %d unseen %d",
                    HwUtils.convertAddress(account.getDisplayName()), folder.persistentId,
                    unreadCount, unseenCount);
            map.put(key, unreadCount, unseenCount, newEmailServerIds);
        }
        map.saveNotificationMap(context);
    }

    private static void setCustVibrateSetting(Context context, Account account, Folder folder) {
        // Only inbox and sub-inbox folders get the customized vibrate setting. The old
        // account-level notification flag is first migrated into the folder preferences, so the
        // customization reads the folder's final values.
        if ((mCust != null) && (folder.isInbox() || folder.isSubInbox())) {
            AccountPreferences accountPrefs = new AccountPreferences(context,
                    account.getEmailAddress());
            String folderId = FolderPreferences.getDefaultPersistentId(context, account, folder,
                    true);
            FolderPreferences folderPrefs = new FolderPreferences(context,
                    account.getEmailAddress(), folderId, true);
            moveNotificationSetting(context, accountPrefs, folderPrefs);
            mCust.setInboxVibrateSetting(context, folderPrefs);
        }
    }

    /**
     * send notification to the bar
     *
     * @param cache notification settings
     * @param conversations conversations to notify
     * @param folderMap folders by id, used when the cache has no folder
     */
    private static void sendNewMessageNotifications(NotificationCache cache,
            List<Conversation> conversations, HashMap<Long, Folder> folderMap) {
        // Makes sure the account channel exists before posting, because on Android 8.0 and later a
        // notification posted to a missing channel is not shown.
        MailNotificationChannel.initAccountChannel(cache.getContext(),
                cache.getAccount());
        final NotificationManager nm = (NotificationManager) cache
                .getContext().getSystemService(
                        Context.NOTIFICATION_SERVICE);
        // With no folder or a non-VIP folder, this is the account-level summary ID shared by all
        // normal folders. A VIP folder gets its own ID, and the group key is derived from the same
        // number.
        int notificationId = getNotificationId(cache.getAccount()
                .getAccountManagerAccount(), cache.getFolder());
        String groupKey = getGroupKey(notificationId, cache.getIsVip());
        // Sorting newest first lets getNewNotificationCount keep the newest conversations when the
        // group has no room for all of them.
        sortConversationsByDateDESC(conversations);
        // count is the length of the leading slice of conversations to post, which can include
        // conversations already showing; 0 means there is no room at all.
        int count = getNewNotificationCount(nm, groupKey, notificationId,
                conversations);

        if (count == 0) {
            LogUtils.warn(LOG_TAG, "there are more than 50 notifications in statusBar, return directly");
            return;
        }
        // count == 1 marks a single-conversation post: the summary goes out silently first and the
        // child carries the alert. With several conversations, the children are built without
        // attention settings, and the summary posted after the loop carries one alert for the
        // batch.
        boolean isNewGroup = (count == 1) ? true : false;

        // Display the notifications
        Folder cacheFolder = cache.getFolder();
        // Walks from the oldest in the slice to the newest, so the newest conversation is posted
        // last.
        for (int i = count - 1; i >= 0; i--) {
            final Conversation conversation = conversations.get(i);
            // With no folder in the cache, each conversation's folder is looked up by mailboxKey
            // and stored in the cache. The summary built after the loop therefore uses the folder
            // of the last one posted, the newest. A conversation whose folder is missing is
            // skipped.
            if (cacheFolder == null) {
                if (folderMap != null) {
                    Folder folder = folderMap.get(conversation.mailboxKey);
                    if (folder == null) {
                        LogUtils.warn(LOG_TAG, "cannot get the folder for given conv: "
                                + conversation.id + ", mailboxKey: " + conversation.mailboxKey);
                        continue;
                    }
                    cache.setFolder(folder);
                } else {
                    LogUtils.error(LOG_TAG, "folderMap is null");
                    return;
                }

            }
            // GROUP_ALERT_CHILDREN plus setNotificationWithoutAttention keep the summary from
            // alerting, leaving the alert to the child posted next.
            if (isNewGroup) {
                NotificationCompat.Builder builderGroup = getNotificationGroup(
                        cache, notificationId);
                builderGroup
                        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
                Notification notification = builderGroup.build();
                setNotificationWithoutAttention(notification);
                nm.notify(notificationId, notification);
            }
            final NotificationCompat.Builder builder = createConversationNotification(
                    cache, conversation);
            Notification notification;
            if (isNewGroup) {
                // type 2: normal notifications that are followed by VIP ones
                if (cache.getType() == 2) {
                    // For a normal batch that a VIP batch follows, the child's alert is suppressed
                    // too, so only the VIP batch alerts.
                    builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
                }
                notification = getNotification(builder, cache);
            } else {
                // Children in a multi-conversation batch defer alerting to the summary and skip
                // the attention configuration.
                builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
                notification = builder.build();
            }
            // The folder-ID extra lets cancelFolderNotifications find this child by folder. The
            // child's notification ID is the conversation ID cast to int.
            notification.extras.putLong("hw_email_folder_id", conversation.mailboxKey);
            nm.notify((int) conversation.id, notification);
        }
        if (!isNewGroup) {
            NotificationCompat.Builder builderGroup = getNotificationGroup(
                    cache, notificationId);
            // For a normal batch followed by VIP mail the summary also stays quiet. Otherwise it
            // is built with the cache's attention settings and alerts once for the whole batch.
            if (cache.getType() == 2) {
                builderGroup.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
            }
            Notification notification = getNotification(builderGroup, cache);
            nm.notify(notificationId, notification);
        }
    }

    private static Notification getNotification(NotificationCompat.Builder builder,
            NotificationCache cache) {
        // The customization may set vibration on the builder first; the cache then applies
        // attention, resend and that vibrate result when building.
        boolean isCustVibrate = isCustNotificationVibrate(cache.getContext(),
                builder);
        return cache.getConfigurationNotification(builder,
                cache.getIsAttention(),
                cache.getIsResend(), isCustVibrate);
    }

    /**
     * get unseen conversation.
     */
    private static ArrayList<Conversation> getUnSeenConversations(
            Context context, Account account, Folder folder,
            ArrayList<String> newEmailServerIds, boolean onceOrSystem) {
        Cursor cursor = null;
        // needClean is true when no server IDs were given. Normal calls then stop at once, and
        // only onceOrSystem calls (resends) go on to query every unseen message of the folder.
        boolean needClean = (newEmailServerIds == null || newEmailServerIds
                .size() == 0) ? true : false;
        int notifyId = getFolderNotificationId(
                account.getAccountManagerAccount(), folder);
        // Example: two setNewEmailIndicator calls with [s1, s2] for the same folder. The second
        // finds the same list in sLastNotificaitons and returns null, so the same mail is not
        // notified twice.
        if (!onceOrSystem && (needClean || isStopNotify(
                sLastNotificaitons.get(notifyId), newEmailServerIds))) {
            LogUtils.warn(LOG_TAG,
                    "newEmailServerIds is empty or duplicated, return directly. account name:"
                            + HwUtils.convertAddress(account.getDisplayName())
                            + ";folder.name:"
                            + HwUtils.convertMailbox(folder.name, folder.type));
            return null;
        }
        try {
            if (!needClean) {
                // With IDs, only those messages are queried; without them, the whole unseen list
                // of the folder is queried.
                cursor = getNewEmailCursor(context, folder, newEmailServerIds);
            } else {
                cursor = getMailboxUnseenMessagesCursor(context, folder, null);
            }
            if ((cursor != null) && (cursor.getCount() != 0)) {
                final ArrayList<Conversation> result = new ArrayList<Conversation>();
                while (cursor.moveToNext()) {
                    final Conversation conv = new Conversation(cursor);
                    result.add(conv);
                }
                // The IDs are remembered only after rows were found, so an empty query does not
                // block a later retry with the same IDs. For a resend with no IDs the stored list
                // is null, which isStopNotify does not treat as a repeat.
                LastNotificationInfo cur = new LastNotificationInfo(
                        newEmailServerIds);
                sLastNotificaitons.put(notifyId, cur);
                setCustVibrateSetting(context, account, folder);
                return result;
            } else {
                LogUtils.info(
                        LOG_TAG,
                        "The cursor is null, so the specified folder probably does not exist "
                                + needClean);
                // An empty result with no IDs means the folder has nothing unseen, so its map
                // entry and posted notifications are cleared. onceOrSystem is always true at this
                // point, because the non-resend case with no IDs returned earlier.
                if (needClean) {
                    clearFolderNotification(context, account, folder, false,
                            onceOrSystem);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Split the conversations into VIP and normal ones and send the notifications for each part.
     *
     * @param cache notification settings
     * @param folderMap folders by id, used when the cache has no folder
     * @param conversations conversations to notify
     */
    private static void validateNotifications(NotificationCache cache, HashMap<Long, Folder> folderMap,
            ArrayList<Conversation> conversations) {

        // Display the notifications
        List<Conversation> vipConvs = new ArrayList<Conversation>();
        List<Conversation> normalConvs = new ArrayList<Conversation>();
        // A conversation goes to the VIP list when its sender is in the current VIP list, and
        // otherwise to the normal list; order within each list is kept.
        List<String> vipList = UiVipMember.getVipList(cache.getContext());
        int size = conversations.size();
        for (int i=0; i < size; i++) {
            Conversation conv = conversations.get(i);
            if (conv.isVipSender(vipList)) {
                vipConvs.add(conv);
            } else {
                normalConvs.add(conv);
            }
        }
        int vipSize = vipConvs.size();
        int normalSize = normalConvs.size();
        boolean isResend = cache.getIsResend();

        // Only for an account-wide resend: a summary whose half has no conversations left is
        // cancelled, so a stale group does not remain. getNotificationId with the null folder
        // gives the account-level summary ID.
        if (isResend && (cache.getFolder() == null)) {
            if (vipSize == 0) {
                cancelNotification(cache.getContext(), getVipNotificationId(cache.getAccount()));
            }
            if (normalSize == 0) {
                int notificationId = getNotificationId(cache.getAccount()
                        .getAccountManagerAccount(), cache.getFolder());
                cancelNotification(cache.getContext(), notificationId);
            }
        }

        LogUtils.info(LOG_TAG, "vip convs count %d, normal convs count %d, isRend %b",
                vipSize, normalSize, isResend);

        // if there with new notification, the notification of the normal folder must be sent first.
        if (normalSize > 0) {
            // type 2: normal notifications followed by VIP ones, type 0: normal only
            cache.setType(vipSize > 0 ? 2 : 0);
            sendNewMessageNotifications(cache, normalConvs, folderMap);
        }
        if (vipSize > 0) {
            // type 1: VIP notifications
            cache.setType(1);
            // VIP conversations are posted only when the cache's folder at this point is the VIP
            // folder. After a normal batch that started with no folder, that is the folder
            // sendNewMessageNotifications last set, and no folderMap is used for VIP mail.
            if ((cache.getFolder() != null) && cache.getFolder().isVip()) {
                sendNewMessageNotifications(cache, vipConvs, null);
            } else {
                LogUtils.warn(LOG_TAG, "can not get the vip folder");
            }
        }
    }

    /**
     * Get notification builder.
     * @param cache notification settings
     * @param conversation conversation of the notification, may be null
     * @param requestCode request code of the delete intent
     * @return builder
     */
    private static NotificationCompat.Builder getNotificationBuild(
            NotificationCache cache, Conversation conversation, int requestCode) {
        // Shared base for child and summary builders: icon and channel follow the address and the
        // VIP flag, the delete intent carries requestCode, and the group key comes from the
        // cache's current folder. Children pass their conversation ID and summaries their summary
        // ID as request code, which keeps their delete intents apart.
        Context context = cache.getContext();
        Account account = cache.getAccount();
        Folder folder = cache.getFolder();
        int smallIcon = EmailOperatorCustomization.getNotifiyIconIfCustomized(
                context, account.getEmailAddress(), cache.getIsVip());
        NotificationCompat.Builder builder = getNotificationBuild(context,
                MailNotificationChannel.getChannelId(account.getEmailAddress(), cache.getIsVip()));
        builder.setSmallIcon(smallIcon);
        PendingIntent deleteIntent = createCancelNotificationIntent(context, account, folder,
                conversation, requestCode);
        builder.setDeleteIntent(deleteIntent);
        builder.setAutoCancel(true);
        int notificationId = getNotificationId(
                account.getAccountManagerAccount(), cache.getFolder());
        builder.setGroup(getGroupKey(notificationId, cache.getIsVip()));
        builder.setCategory(NotificationCompat.CATEGORY_EMAIL);
        return builder;
    }

    /**
     * Get group key. Notification with the same group key will be a group.
     * @param notificationId notification id of the group
     * @param isVip whether the group is the VIP group
     * @return group key
     */
    private static String getGroupKey(int notificationId, boolean isVip) {
        // Example: ID 42 gives "email-group-key-42" for normal mail and "email-vip-group-key-42"
        // for VIP mail, so the two groups stay separate even if their IDs are equal.
        if (isVip) {
            return "email-vip-group-key-" + notificationId;
        }
        return "email-group-key-" + notificationId;
    }

    /**
     * Create a cancel pending intent
     * @param context context
     * @param account account
     * @param folder folder, may be null
     * @param conversation conversation, may be null
     * @param requestCode request code
     * @return pending intent
     */
    private static PendingIntent createCancelNotificationIntent(Context context, Account account,
            Folder folder, Conversation conversation, int requestCode) {
        // Explicit to this package. PendingIntents match on request code plus action and data, not
        // extras, so the folder URI with its version parameter keeps intents of different folders
        // apart. With flags 0, an existing matching PendingIntent is returned unchanged and keeps
        // its earlier extras.
        final Intent deletePendingIntent = new Intent(
                "com.android.mail.action.CLEAR_NEW_MAIL_NOTIFICATIONS");
        deletePendingIntent.setPackage(context.getPackageName());
        if (folder != null) {
            deletePendingIntent.setData(Utils.appendVersionQueryParameter(context,
                    folder.folderUri.fullUri));
            deletePendingIntent.putExtra("folder", folder);
        }
        deletePendingIntent.putExtra("account", account);
        if (conversation != null) {
            deletePendingIntent.putExtra("conversationUri", conversation);
        }

        return PendingIntent.getService(context, requestCode, deletePendingIntent, 0);
    }

    /**
     * For cust inbox vibrate
     * @param context context
     * @param builder notification builder
     * @return if cust notification vibrate
     */
    private static boolean isCustNotificationVibrate(Context context, NotificationCompat.Builder builder) {
        // True only when a customization exists and reports that it set the vibration on the
        // builder.
        return (mCust != null) && mCust.setNotificationVibrate(context, builder);
    }

    /**
     * Create the click pending intent of a notification.
     * @param context context
     * @param intent intent to launch
     * @return pendingIntent
     */
    private static PendingIntent createClickPendingIntent(Context context, Intent intent) {
        // Create the pending intent.
        intent.putExtra("notification", true);
        // The extra is present only while the PendingIntent is created, then removed so the
        // caller's Intent is left as it was. All click intents use request code -1 with
        // FLAG_UPDATE_CURRENT, so two whose action, data and component match share one
        // PendingIntent, and the later extras replace the earlier ones.
        PendingIntent clickIntent = PendingIntent.getActivity(context, -1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        intent.removeExtra("notification");
        return clickIntent;
    }

    /**
     * This is the base static notification builder for an account notification.
     * @param context context
     * @param accountId account id
     * @param ticker ticker text
     * @param title content title
     * @param text content text
     * @param from account address used to pick the icon
     * @param intent content intent, may be null
     * @param largeIcon large icon
     * @param number number shown on the notification, may be null
     * @param ongoing whether the notification is ongoing
     * @param getAttention whether the notification should get attention
     * @param channelId notification channel id
     */
    public static NotificationCompat.Builder createBaseAccountNotificationBuilder(final Context context,
            long accountId, String ticker, CharSequence title, String text, String from,
            Intent intent, Bitmap largeIcon, Integer number, boolean ongoing, boolean getAttention,
            String channelId) {
        // Sets up the account's mail channel even when the builder is for the send-status channel.
        MailNotificationChannel.initAccountChannel(context, accountId);
        PendingIntent contentIntent = null;
        // The content intent uses the account ID cast to int as request code with
        // FLAG_UPDATE_CURRENT, so each account's latest intent extras replace its earlier ones. A
        // null intent leaves the notification without a tap action.
        if (intent != null) {
            contentIntent = PendingIntent.getActivity(context, (int) accountId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        int icon = EmailOperatorCustomization.getNotifiyIconIfCustomized(context, from);

        // setOnlyAlertOnce is turned on through the two-argument getNotificationBuild. A null
        // number shows 0, and auto-cancel removes the notification when it is tapped.
        NotificationCompat.Builder builder = getNotificationBuild(context, channelId);
        builder.setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setNumber(number == null ? 0 : number)
                .setSmallIcon(icon)
                .setWhen(System.currentTimeMillis())
                .setOngoing(ongoing)
                .setAutoCancel(true);

        return builder;
    }

    /***
     * query outbox message information
     *
     * @param context application context
     * @param accountId current account id
     * @return bundle
     */
    public static Bundle getMessageInOutBoxCount(Context context, long accountId) {
        // Asks the mailbox provider through ContentResolver.call. Callers read "outboxId",
        // "accountName" and "countOfMsgInOutBox" from the result and treat a null bundle as no
        // data.
        Bundle bundleReturn =
                context.getContentResolver().call(MAILBOX_URI, "query_mail_count",
                        Long.toString(accountId), null);

        return bundleReturn;
    }

    /***
     * build intent for outbox view
     *
     * @param context application context
     * @param mailboxId mailbox id of the folder to show
     * @param accountId current account id
     * @return intent
     */
    public static Intent buildOutBoxIntent(Context context, final String mailboxId,
            long accountId) {

        // Any failure while loading the account is logged and leaves account null, which is still
        // passed to createViewFolderIntent; the folder URI is built from mailboxId as given.
        Cursor accountCursor = null;
        Account account = null;
        final Uri uri = Uri.parse("content://com.android.email.provider/uifolder/" + mailboxId);
        final Uri accountUri = Uri.parse("content://com.android.email.provider/uiaccount/" + accountId);
        try {
            accountCursor = context.getContentResolver().query(accountUri,
                    UIProvider.ACCOUNTS_PROJECTION, null, null, null);

            if (accountCursor != null && accountCursor.moveToFirst()) {
                account = new Account(accountCursor);
            }

        } catch (Exception ex) {
            LogUtils.warn(LOG_TAG, "buildOutBoxIntent->Exception ex: ", ex);
        } finally {
            if (accountCursor != null) {
                accountCursor.close();
            }
        }
        return Utils.createViewFolderIntent(context, uri, account);
    }

    /**
     * Create and display a notification informing the user than one or more Outbox
     * messages could not be sent.
     *
     * @param context The context to use for various required lookups
     * @param accountId the account for whom notification is being created
     * @param reason Why the send failed
     */
    public static void notifyFailed(Context context, final long accountId,
            final MessagingException reason) {
        // After rejecting a null context or reason, it cancels the notification with ID accountId
        // + 1000 and posts the failure under accountId + 999. Account 5, for example, cancels 1005
        // and posts 1004, unless HwNotificationUtils gives a too-large or retry failure its own
        // ID.
        if (context == null || reason == null) {
            LogUtils.warn(LOG_TAG, "notifyFailed->context or reason is null.");
            return;
        }
        Notification notif = createNewMessageNotification(accountId, reason, null, context);
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel((int) ((accountId + 1000L)));
        LogUtils.info(LOG_TAG, "notifyFailed->after cancel notification, accountId =" + accountId);
        if (notif != null) {
            int notify = (int) (accountId + 999);
            if (HwNotificationUtils.getIsTooLargeOrSendRetryException(reason)) {
                notify = HwNotificationUtils.getNotifySendTooLargeOrSendRetryFailId(notify);
            }
            notif.extras.putInt("headsup", 0);
            nm.notify(notify, notif);
        }
    }

    public static void notifyFailedMessages(final Context context,final long  accountId,
            final MessagingException reason) {
        // Posts the failure from a new thread after a 500 ms pause; an interrupted sleep is logged
        // and the notification is still posted.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                LogUtils.info(LOG_TAG,
                        "notifyFailedMessages->new Thread run begin, accountId =" + accountId);
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                    LogUtils.warn(LOG_TAG, "notifyFailedMessages->Exception ex: ", e);
                }
                notifyFailed(context, accountId, reason);
            }
        });
        thread.start();
    }

    /**
     * Resets the notification for failed/sent report notification. The two are combined.
     */
    public static void resetSentFailedReportsLocked(Context context, long accountId) {
        // Negative IDs are refused; otherwise the ID is 999 + accountId, the one notifyFailed uses
        // for ordinary failures.
        if (accountId < 0) {
            LogUtils.warn(LOG_TAG, "resetSentFailedReportsLocked->accountId %d", accountId);
            return;
        }
        final int notificationId = 999 + (int) accountId;
        cancelNotification(context, notificationId);
    }

    /**
     * Returns an ongoing send-status builder for the caller to post; it is synchronized on the
     * class together with createNewMessageNotification. The progress bar starts at 0 of 100 and is
     * determinate, and a cancel action is added only when ongoingSending is false.
     */
    public static synchronized NotificationCompat.Builder createMessageSendingNotification(Context context,
            long accountId, long messageId, boolean ongoingSending) {
        final Bundle bundle = getMessageInOutBoxCount(context, accountId);
        String mailboxId = null;
        String accountName = null;
        if (bundle != null) {
            mailboxId = bundle.getString("outboxId");
            accountName = bundle.getString("accountName");
        }

        final Intent intent = buildOutBoxIntent(context, mailboxId, accountId);
        indicateIntentFromNotification(intent);

        String ticker = context.getResources().getString(R.string.sending_message);
        final String from = accountName;

        MailNotificationChannel.initSendMailStatusChannel(context);

        final NotificationCompat.Builder builder = createBaseAccountNotificationBuilder(context, accountId,
                ticker, ticker, ticker, from, intent, null, null, true, true,
                MailNotificationChannel.SEND_MAIL_STATUS_CHANNEL_ID);
        builder.setSubText(accountName);
        // progress bar with max 100, progress 0, not indeterminate
        builder.setProgress(100, 0, false);

        // set cancel button pendingIntent
        String pkgName = context.getPackageName();
        Intent cancelSendingIntent = new Intent(CANCEL_SENDING_ACTION);
        cancelSendingIntent.putExtra(EXTRA_MESSAGE_ID, messageId);
        cancelSendingIntent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        cancelSendingIntent.setPackage(pkgName);
        cancelSendingIntent.setData(MAIL_NOTIFICATION_URI);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier cancel PendingIntent of this
        // kind, so only the newest builder's cancel action carries valid message and account IDs.
        // The fixed data URI is part of the intent match.
        PendingIntent cancelSendingPendingIntent = PendingIntent.getService(
                context, 0, cancelSendingIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (!ongoingSending) {
            builder.addAction(0,
                    context.getString(R.string.cancel_action),
                    cancelSendingPendingIntent);
        }
        return builder;
    }

    /**
     * Create a notification for a sending attempt for the given account.
     *
     * @param accountId the account for whom notification is being created
     * @param reason Why the send failed, null when the send succeeded
     * @param messageSubject The text of the success notification
     * @param context The context to use for various required lookups
     *
     * @return built notification
     */
    public static synchronized Notification createNewMessageNotification(
            long accountId, final MessagingException reason, String messageSubject, Context context) {

        String mailboxId = null;
        String accountName = null;
        int messageCount = 0;
        String bodyText = null;
        final Bundle bundle = getMessageInOutBoxCount(context, accountId);
        if (bundle != null) {
            // Too-large or send-retry failures take the draft count and draft mailbox when that
            // feature is on and the customization does not restrict moving to drafts; a null
            // customization counts as not restricting. All other cases read the outbox count and
            // ID, and a null bundle leaves the count at 0.
            if (HwNotificationUtils.isEnableSendTooLargeOrSendRetryFail()
                    && HwNotificationUtils.getIsTooLargeOrSendRetryException(reason)
                    && (mCust == null || !mCust.isRestrictDraftMoveEnabled())) {
                messageCount = HwNotificationUtils.getDraftMessageCount();
                mailboxId = HwNotificationUtils.getDraftMailboxId(context, accountId);
            } else {
                messageCount = bundle.getInt("countOfMsgInOutBox");
                mailboxId = bundle.getString("outboxId");
            }
            accountName = bundle.getString("accountName");
        }

        NotificationCompat.Builder builderOutgoing = null;
        boolean getAttention = false;
        try {
            String from = String.format(context.getResources()
                    .getString(R.string.notification_faild_acount, accountName));
            // A successful send builds a notification only when a customization is present and the
            // outgoing-mail property is set. Otherwise builderOutgoing stays null and the method
            // ends by returning null.
            if (null == reason) {
                LogUtils.debug(LOG_TAG, "createNewMessageNotification->reason == null");
                if (mCust != null && outgoing_mail_notification) {
                    String ticker = context.getResources()
                            .getString(R.string.notification_succeed_tips);
                    builderOutgoing = createBaseAccountNotificationBuilder(context, accountId,
                            ticker, ticker, messageSubject, accountName, null, null, null,
                            false, false, MailNotificationChannel.SEND_MAIL_STATUS_CHANNEL_ID);
                    builderOutgoing.setSubText(from);
                    mCust.setToneForOutgoingMessages(context, builderOutgoing, accountId);
                }
                bodyText = "";
            } else {
                LogUtils.debug(LOG_TAG, "createNewMessageNotification->reason != null");
                String title = null;

                // Title by count: 3 gives the plural pattern formatted with 3, and 1 gives the
                // single-failure title. A count of 0, which includes a missing bundle, returns
                // null and nothing is posted.
                if (messageCount > 1) {
                    String pattern = context.getResources().getQuantityString(
                            R.plurals.notification_faild,
                            messageCount, messageCount);
                    title = String.format(pattern, messageCount);
                } else if (messageCount == 1) {
                    title = String.format(context.getResources()
                            .getString(R.string.notification_failed_title));
                } else {
                    LogUtils.warn(LOG_TAG, "createNewMessageNotification messageCount < 1");
                    return null;
                }
                EmailBigDataReport.reportSendEmailFailed(accountName);

                final Intent intent = buildOutBoxIntent(context, mailboxId, accountId);
                indicateIntentFromNotification(intent);

                bodyText = MessagingExceptionStrings.getErrorString(context, reason);

                // Exception type 101 also shows the exception message in a big text style
                if (reason.getExceptionType() == 101) {
                    // getAttention here only selects the BigTextStyle layout at the end of the
                    // method; sound and vibration are not changed by it.
                    bodyText = bodyText + "(" + reason.getMessage() + ")";
                    getAttention = true;
                }

                builderOutgoing = createBaseAccountNotificationBuilder(context,
                        accountId, title, title, bodyText, accountName, intent, null, null, false,
                        false, MailNotificationChannel.SEND_MAIL_STATUS_CHANNEL_ID);
                builderOutgoing.setSubText(from);
            }
        } catch (Exception e) {
            LogUtils.error(LOG_TAG, "exception while create notification:", e);
            return null;
        }

        if (HwNotificationUtils.isEnableSendTooLargeOrSendRetryFail()
                && HwNotificationUtils.getIsTooLargeOrSendRetryException(reason)) {
            builderOutgoing = HwNotificationUtils.setNotificationAutoCancel(builderOutgoing);
        }

        if (getAttention) {
            // style.build() builds the builder the style is attached to, returning the
            // notification with the expanded body text.
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(
                    builderOutgoing);
            style.bigText(bodyText);
            return style.build();
        }
        if (builderOutgoing != null) {
            return builderOutgoing.build();
        }
        LogUtils.info(LOG_TAG, "createNewMessageNotification-> notification is null");
        return null;
    }

    /**
     * Build a new message notification for the given conversation.
     *
     * @param cache notification settings with context, account and folder
     * @param conversation conversation to notify
     */
    private static NotificationCompat.Builder createConversationNotification(NotificationCache cache,
            Conversation conversation) {
        // Children use the conversation ID as delete request code; tapping opens the conversation
        // within the cache's folder, marked as launched from a notification.
        final Context context = cache.getContext();
        final Account account = cache.getAccount();
        final Folder folder = cache.getFolder();

        final NotificationCompat.Builder builder = getNotificationBuild(cache, conversation, (int)conversation.id);

        final Intent intent = Utils.createViewConversationIntent(context, conversation,
                folder.folderUri.fullUri, account);
        indicateIntentFromNotification(intent);

        // Set the pending intents
        configureConversationNotification(context, account, builder, conversation,
                createClickPendingIntent(context, intent), folder);

        return builder;
    }

    /**
     * Configure an existing notification builder for the display of the conversation: sender as
     * title, subject and message snippet as text, and delete, reply and mark read actions.
     *
     * @param context context
     * @param account account
     * @param builder notification builder
     * @param conversation conversation to show
     * @param clickIntent content intent
     * @param folder folder of the conversation
     */
    private static void configureConversationNotification(Context context, Account account,
            NotificationCompat.Builder builder, Conversation conversation, PendingIntent clickIntent,
            Folder folder) {
        final Resources res = context.getResources();

        // The sub text shows the display name, falling back to the email address when the name is
        // empty.
        final String accountName = TextUtils.isEmpty(account.getDisplayName()) ? account
                .getEmailAddress() : account.getDisplayName();
        final boolean isInboxOrVip = folder.isInbox() || folder.isVip();

        String conversationSummary = "";
        String senderInfo = "";
        Message message = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(conversation.messageListUri,
                    UIProvider.MESSAGE_PROJECTION, null, null, null);
            LogUtils.debug(LOG_TAG, "messageListUri " + conversation.messageListUri +
                    " count "+ cursor.getCount());
            if (cursor.moveToNext()) {
                // Get the newest message in the conversation
                MessageCursor messageCursor = new MessageCursor(cursor);
                message = messageCursor.getMessage();
                LogUtils.info(LOG_TAG, "message : " + message.id);
                // The plain-text body is preferred; only an empty one triggers HTML parsing, with
                // quoted blockquotes and elided-text blocks stripped.
                conversationSummary = message.bodyText;

                if (TextUtils.isEmpty(conversationSummary)) {
                    // Fall back on HTML parsing if there is no plaintext
                    // available
                    LogUtils.info(LOG_TAG, "message " + message.id + " bodyText is empty");
                    String conversationSummaryHtml = message.bodyHtml;
                    // Removes inner <blockquote> tags in order to exclude old replies
                    conversationSummaryHtml = TextUtilities
                            .excludeBlockquoteTag(conversationSummaryHtml);
                    conversationSummary = getMessageBodyWithoutElidedText(conversationSummaryHtml);
                }
            }
            // Folder name shown as sub text for folders other than inbox and VIP
            String conversationSummarySender = isInboxOrVip ? null : folder.name;

            // The title is the sender of the first MessageInfo; it stays empty when the
            // conversation carries no message info.
            if (conversation.conversationInfo != null
                    && conversation.conversationInfo.messageInfos != null) {
                final MessageInfo mi = conversation.conversationInfo.messageInfos.get(0);
                if (mi != null) {
                    senderInfo = mi.sender;
                    String senderEmail = mi.senderEmail;
                }
            }

            // Build summary: subject followed by the message snippet
            String conversationSubject = conversation.subject;
            if (TextUtils.isEmpty(conversationSubject)) {
                conversationSubject = res.getString(R.string.no_subject);
            }
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
            spanBuilder.append(conversationSubject);
            if (!TextUtils.isEmpty(conversationSummary)) {
                // Whitespace after a newline is collapsed: in "a\n   \n b", the newline plus the
                // following spaces, newline and space match once and become "\n", giving "a\nb",
                // so the preview has no blank or indented lines.
                conversationSummary = conversationSummary.replaceAll("\\n\\s+", "\n");
                spanBuilder.append("\n");
                spanBuilder.append(conversationSummary);
            }
            // The color span covers only the subject, which is the first
            // conversationSubject.length() characters of the text.
            ForegroundColorSpan fcs = new ForegroundColorSpan(0xFF000000);
            spanBuilder.setSpan(fcs, 0, conversationSubject.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            builder.setWhen(conversation.dateMs);
            builder.setContentTitle(senderInfo);
            builder.setContentText(spanBuilder);
            builder.setSubText(isInboxOrVip ? accountName : conversationSummarySender);

            final NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle()
                    .bigText(spanBuilder);
            builder.setStyle(bigStyle);

            builder.setContentIntent(clickIntent);
            // notification actions for delete, reply and mark read
            if (message != null) {
                // The delete, reply and mark-read actions are added only when a message row was
                // read, because each needs the Message. All three use the conversation ID as
                // request code and the conversation date.
                PendingIntent handleNotificationActionIntent = NotificationActionUtils
                        .getNotificationActionPendingIntent(context, account, conversation,
                                message, folder, null,
                                NotificationActionUtils.NotificationActionType.DELETE,
                                (int) conversation.id, conversation.dateMs);
                builder.addAction(0, res.getString(R.string.delete),
                        handleNotificationActionIntent);

                handleNotificationActionIntent = NotificationActionUtils
                        .getNotificationActionPendingIntent(context, account, conversation,
                                message, folder, null,
                                NotificationActionUtils.NotificationActionType.REPLY,
                                (int) conversation.id, conversation.dateMs);
                builder.addAction(0, res.getString(R.string.reply), handleNotificationActionIntent);

                handleNotificationActionIntent = NotificationActionUtils
                        .getNotificationActionPendingIntent(context, account, conversation,
                                message, folder, null,
                                NotificationActionUtils.NotificationActionType.MARK_READ,
                                (int) conversation.id, conversation.dateMs);
                builder.addAction(0, res.getString(R.string.mark_read),
                        handleNotificationActionIntent);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Null account or folder returns early. VIP folders keep their map entry, while other folders
     * lose theirs and the map is persisted before their notifications are cancelled. clearMessages
     * also marks the whole folder seen in the background.
     */
    public static void clearFolderNotification(Context context, Account account, Folder folder,
            boolean clearMessages, boolean onceOrSystem) {
        if (account == null || folder == null) {
            LogUtils.warn(LOG_TAG, "clearFolderNotification-> account or folder is null");
            return;
        }

        LogUtils.info(LOG_TAG, "Clearing all notifications for %s/%s",
                HwUtils.convertAddress(account.getEmailAddress()),
                HwUtils.convertMailbox(folder.name, folder.type));
        final NotificationKey key = new NotificationKey(account, folder);
        if (!folder.isVip()) {
            // Remove the key from the map.
            final NotificationMap map = getNotificationMap(context);
            map.remove(key);
            map.saveNotificationMap(context);
        }
        cancelFolderNotifications(context, key, onceOrSystem);

        if (clearMessages) {
            markSeen(context, folder.folderUri.fullUri);
        }
    }

    /**
     * cancel some folder notifications
     * @param context context
     * @param key notification key
     * @param onceOrSystem is once or not
     */
    private static void cancelFolderNotifications(Context context,
            NotificationKey key, boolean onceOrSystem) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int vipNotifyId;
        boolean cancelVip = true;
        boolean cancelAccount = true;
        // A VIP folder outside once/system mode just cancels its own summary and returns; in once
        // mode it continues below with the VIP summary ID as vipNotifyId.
        if (key.folder.isVip()) {
            vipNotifyId = getNotificationId(key.account
                    .getAccountManagerAccount(), key.folder);
            if (!onceOrSystem) {
                nm.cancel(vipNotifyId);
                return;
            }
        } else {
            vipNotifyId = getVipNotificationId(key.account);
        }

        // Children whose folder extra equals this folder are cancelled, or in once mode kept,
        // which also keeps the account summary. Other children keep their group's account or VIP
        // summary. Example: the group shows 101 and 102 from folder 7 and 103 from folder 9;
        // clearing folder 7 cancels 101 and 102, and 103 keeps the summary.
        StatusBarNotification[] notificationArray = nm.getActiveNotifications();
        int accountId = getNotificationId(
                key.account.getAccountManagerAccount(), null);
        String accountGroupKey = getGroupKey(accountId, false);
        String vipGroupKey = getGroupKey(vipNotifyId, true);

        // notification list
        for (int i = 0; i < notificationArray.length; i++) {
            StatusBarNotification notificatin = notificationArray[i];
            Notification  temp = notificatin.getNotification();
            // A notification without the extra reads 0 here, so it matches only a folder whose ID
            // is 0.
            long currentId = temp.extras.getLong("hw_email_folder_id");
            if (currentId == key.folder.id) {
                if (onceOrSystem) {
                    cancelAccount = false;
                } else {
                    nm.cancel(notificatin.getId());
                }
            } else if (accountGroupKey.equals(temp.getGroup())) {
                if (accountId != notificatin.getId()) {
                    cancelAccount = false;
                }
            } else if (vipGroupKey.equals(temp.getGroup())) {
                if (vipNotifyId != notificatin.getId()) {
                    cancelVip = false;
                }
            }
            // In once mode the scan stops as soon as both summaries are known to stay.
            if (onceOrSystem && !cancelVip && !cancelAccount) {
                return;
            }
        }

        if (cancelAccount) {
            nm.cancel(accountId);
        }

        if (cancelVip) {
            nm.cancel(vipNotifyId);
        }
    }

    public static void clearConversationNotification(Context context, Conversation conversation,
            Account account, Folder folder) {
        if (context == null || conversation == null || account == null || folder == null) {
            LogUtils.warn(LOG_TAG,
                    "clearConversationNotification return, can't cancel the notification");
            return;
        }
        // Cancels the child by conversation ID and then its summary if no other child remains;
        // marking seen runs in the background.
        cancelNotification(context, (int) conversation.id, account, folder);

        // Mark the conversation as seen
        markSeen(context, conversation.uri);
    }

    /**
     * @param context application context
     * @param notificationId notification id
     */
    public static void cancelNotification(Context context, int notificationId) {
        if (context == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
    }

    /**
     * @param context application context
     * @param notificationId notification id
     * @param account notification account
     * @param folder notification folder
     */
    public static void cancelNotification(Context context, int notificationId,
            Account account, Folder folder) {
        // Non-positive IDs are rejected, so a conversation ID that casts to 0 or below is never
        // cancelled here.
        if (context == null || notificationId <= 0) {
            LogUtils.warn(LOG_TAG, "context is null or id is invalid, can't cancel the notification");
            return;
        }
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
        if (account == null || folder == null) {
            LogUtils.warn(LOG_TAG, "account or folder is null");
            return;
        }

        // judge if exist active notification with GroupKey
        int groupId = getNotificationId(
                account.getAccountManagerAccount(), folder);
        String groupKey = getGroupKey(groupId, folder.isVip());

        // The child just cancelled is skipped by ID in case it is still listed. Any other
        // non-summary child in the group keeps the summary; otherwise the summary groupId is
        // cancelled.
        StatusBarNotification[] notificationArray = nm.getActiveNotifications();
        for (int i = 0; i < notificationArray.length; i++) {
            StatusBarNotification snbtemp = notificationArray[i];
            Notification ntemp = snbtemp.getNotification();
            if (isGroupChild(ntemp)) {
                if (groupKey.equals(ntemp.getGroup())) {
                    if (notificationId != snbtemp.getId()) {
                        return;
                    }
                }
            }
        }
        nm.cancel(groupId);
    }

    private static boolean isGroupChild(Notification notification) {
        // A group child is any notification with a group key that lacks FLAG_GROUP_SUMMARY; a null
        // notification does not count as a child.
        if ((null != notification) && (notification.getGroup() != null)) {
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                return true;
            }
        }
        return false;
    }

    public static void markConversationAsReadAndSeen(final Context context,
            final Uri conversationUri) {
        // Runs the provider update on a new thread so the caller is not blocked, and sets both
        // columns in one update.
        if (conversationUri == null) {
            return;
        }

        // Perform DB modifications in background
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.verbose(LOG_TAG, "markConversationAsReadAndSeen=%s", conversationUri);

                final ContentValues cv = new ContentValues(2);
                cv.put("seen", true);
                cv.put("read", true);
                context.getContentResolver().update(conversationUri, cv, null, null);
            }
        }).start();
    }

    private static List<NotificationKey> getAccountNotificationMap(Context context,
            android.accounts.Account accountToClear) {
        // Returns an immutable snapshot of the account's keys, so callers can remove them from the
        // map afterwards without iterating the live key set.
        final NotificationMap map = getNotificationMap(context);
        final ImmutableList.Builder<NotificationKey> builder = ImmutableList.builder();
        final Set<NotificationKey> keys = map.keySet();
        for (NotificationKey key : keys) {
            if (accountToClear.equals(key.account.getAccountManagerAccount())) {
                builder.add(key);
            }
        }
        return builder.build();
    }

    /**
     * Clear notifications for all folders in an account
     */
    public static void clearAccountNotifications(Context context,
            android.accounts.Account accountToClear, long accountId) {
        // Cancels the account-level summary and the VIP summary for this account ID, then drops
        // all of the account's keys.
        final int accountNotificationId = getNotificationId(accountToClear, null);
        final int vipNotificationId = getVipNotificationId(accountToClear, accountId);
        final int[] notifications = { accountNotificationId, vipNotificationId };
        clearAccountNotifications(context, accountToClear, notifications);
    }

    /**
     * Clear notifications for all folders in an account
     */
    private static void clearAccountNotifications(Context context,
            android.accounts.Account accountToClear, int[] notificationIdList) {
        LogUtils.info(LOG_TAG, "Clearing all notifications for %s",
                HwUtils.convertAndroidAccountAddress(accountToClear));
        final NotificationMap map = getNotificationMap(context);
        final List<NotificationKey> keysToClear = getAccountNotificationMap(context, accountToClear);
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the listed IDs are cancelled here; the map entries of every folder in the account
        // are then removed and persisted.
        for (int notificationId : notificationIdList) {
            nm.cancel(notificationId);
        }
        for (NotificationKey keyToClear : keysToClear) {
            map.remove(keyToClear);
        }
        map.saveNotificationMap(context);
    }

    /**
     * Get notification id with vip mark from account.
     * @param account account
     * @param accountId account id
     * @return notification id with vip mark
     */
    private static int getVipNotificationId(android.accounts.Account account, long accountId) {
        // Same formula as the Account overload, but with the account ID passed in; a null account
        // gives 0.
        if (account != null) {
            return account.hashCode() ^ 1 ^ Folder.getVipFolderHashCode(accountId);
        }
        LogUtils.warn(LOG_TAG, "getVipNotificationId account is null");
        return 0;
    }

    public static void markSeen(final Context context, final Uri uri) {
        if (uri == null) {
            return;
        }

        // Perform DB modifications in background
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sets only the seen column; the URI may be a folder or a single conversation, and
                // the update runs on its own thread.
                final ContentValues cv = new ContentValues(1);
                cv.put("seen", 1);
                LogUtils.debug(LOG_TAG, "markSeen->update, uri:" + String.valueOf(uri)
                        + " ;cv.size:" + cv.size());
                context.getContentResolver().update(uri, cv, null, null);
            }
        }).start();
    }

    public static int getNotificationId(android.accounts.Account account, Folder folder) {
        // All non-VIP folders of one account, and a null folder, share the account-level ID. Only
        // the VIP folder mixes in its folder hash, so it has a separate summary.
        if ((folder != null) && folder.isVip()) {
            return account.hashCode() ^ 1 ^ folder.hashCode();
        } else {
            return account.hashCode() ^ 1;
        }
    }

    public static int getFolderNotificationId(android.accounts.Account account, Folder folder) {
        // Always mixes in the folder hash, so the ID differs per folder. It keys duplicate checks
        // and setNewEmailIndicator's undo lookup, whereas getNotificationId keys the posted
        // summaries.
        return account.hashCode() ^ 1 ^ folder.hashCode();
    }

    /**
     * Get vip notification id from account.
     * @param account account
     * @return vip notification id with error returning 0
     */
    public static int getVipNotificationId(Account account) {
        if (account != null) {
            try {
                // The account ID is the last URI path segment, so ".../uiaccount/12" gives 12. A
                // non-numeric or missing segment makes Long.parseLong throw, and 0 is returned.
                long accountId = Long.parseLong(account.uri.getLastPathSegment());
                return account.getAccountManagerAccount().hashCode() ^ 1
                        ^ Folder.getVipFolderHashCode(accountId);
            } catch (NumberFormatException e) {
                LogUtils.warn(LOG_TAG, "getVipNotificationId format exception for account "
                        + account.uri);
                return 0;
            }
        }
        return 0;
    }

    /**
     * Copy the orgin account notification setting to the folder setting if the folder
     * setting is not set yet, then clear the account setting.
     * @param context Application context
     * @param accountPreferences orgin account setting
     * @param folderPreferences new single folder setting
     */
    public static void moveNotificationSetting(Context context,
            AccountPreferences accountPreferences, FolderPreferences folderPreferences) {
        if (accountPreferences == null) {
            LogUtils.warn(LOG_TAG, "moveNotificationSetting return. accountPreferences,is null.");
            return;
        }
        // One-way migration. The account-level inbox flag is copied, with the initial ringtone,
        // only into folder preferences that have no flag yet. The account flag is then cleared
        // whether or not anything was copied, so a null context skips the copy but still clears
        // it.
        if (accountPreferences.isDefaultInboxNotificationsEnabledSet()) {
            if ((folderPreferences != null) && !folderPreferences.isNotificationsEnabledSet()) {
                if (context != null) {
                    boolean notificationsEnabled = accountPreferences
                            .getDefaultInboxNotificationsEnabled();
                    folderPreferences.setNotificationsEnabled(notificationsEnabled);
                    boolean isSystemTone = RingtoneUtil.isFollowSysRingtone(context);
                    String ringtoneUri = RingtoneUtil.getInitRingtoneUri(context, isSystemTone);
                    folderPreferences.setNotificationRingtoneUri(context, ringtoneUri, isSystemTone);
                    if (mCust != null) {
                        mCust.setDefaultToneForReceiveMail(context, folderPreferences);
                    }
                    LogUtils.debug(LOG_TAG, "moveNotificationSetting()-->notificationsEnabled = "
                            + notificationsEnabled + " isThemeRingtoneSameWithSystem = "
                            + isSystemTone + " ringtoneUri = " + ringtoneUri);
                }
            }
            // After copied the data to the new setting, clear the old retired
            // data
            accountPreferences.clearDefaultInboxNotificationsEnabled();
        }
    }

    /**
     * Set the extra "from_notification" to true on the supplied {@link Intent} to indicate that
     * an activity was launched by tapping on a notification.
     *
     * @param intent intent to mark
     */
    private static void indicateIntentFromNotification(Intent intent) {
        intent.putExtra("from_notification", true);
    }

    private static Cursor getNewEmailCursor(Context context, Folder folder,
            ArrayList<String> newEmailServerIds) {
        Cursor c = null;
        // Builds a quoted, comma-separated list: [s1, s2] becomes "s1","s2" once the trailing
        // comma is removed. An empty or null list gives no cursor at all.
        StringBuilder sb = new StringBuilder();
        if (newEmailServerIds != null && !newEmailServerIds.isEmpty()) {
            int listSize = newEmailServerIds.size();
            for (int i = 0; i < listSize; i++) {
                sb.append("\"").append(newEmailServerIds.get(i)).append("\",");
            }
            int length = sb.length();
            sb.replace(length - 1, length, "");
        } else {
            LogUtils.warn(LOG_TAG, "serverIds is empty");
        }
        if (!TextUtils.isEmpty(sb.toString())) {
            c = getMailboxUnseenMessagesCursor(context, folder, sb.toString());
        }
        return c;
    }

    private static Cursor getMailboxUnseenMessagesCursor(Context context, Folder folder,
            String newEmailServerIds) {
        Cursor c = null;
        if (folder == null || context == null) {
            LogUtils.warn(LOG_TAG, "getMailboxUnseenMessagesCursor: folder or context is null!");
            return c;
        }

        // Filters the folder's conversation list through query parameters, adding the server-ID
        // filter only when a list is given. The caller closes the returned cursor, which is null
        // for a null folder or context.
        final Uri uri = folder.conversationListUri;
        Uri.Builder mailboxUriBuilder = uri.buildUpon();
        mailboxUriBuilder.appendQueryParameter("seen",
                Boolean.FALSE.toString());
        mailboxUriBuilder.appendQueryParameter("use_network",
                Boolean.FALSE.toString());
        mailboxUriBuilder.appendQueryParameter("aggregate_query",
                Boolean.FALSE.toString());
        if (!TextUtils.isEmpty(newEmailServerIds)) {
            mailboxUriBuilder.appendQueryParameter("server_id_query",
                    newEmailServerIds);
        }
        c = context.getContentResolver().query(mailboxUriBuilder.build(),
                UIProvider.CONVERSATION_PROJECTION, null, null, null);
        return c;
    }

    // Drops the contents of <div class="elided-text"> blocks and leaves a line break in their place.
    public static class MailMessagePlainTextConverter extends
            HtmlTree.DefaultPlainTextConverter {

        /**
         * Attribute key for the class attribute; getAttributes with it yields the div's class
         * values to compare against "elided-text".
         */
        private static final HTML.Attribute ELIDED_TEXT_ATTRIBUTE =
                new HTML.Attribute("class", 0);

        private static final HtmlDocument.Node ELIDED_TEXT_REPLACEMENT_NODE =
                HtmlDocument.createSelfTerminatingTag(HTML4.BR_ELEMENT, null, null, null);

        /**
         * End position of the elided block being skipped, -1 while none has been seen. It is never
         * reset, so a converter instance serves one document.
         */
        private int mEndNodeElidedTextBlock = -1;

        @Override
        public void addNode(HtmlDocument.Node node, int startOfs, int endOfs) {
            // Example: an elided div recorded with end 50. Nodes starting at 20 are dropped, the
            // node at 50 is replaced by a <br> line break, and nodes after 50 pass through; the
            // elided div itself is dropped as well.
            if (startOfs < mEndNodeElidedTextBlock) {
                return;
            }
            if (startOfs == mEndNodeElidedTextBlock) {
                super.addNode(ELIDED_TEXT_REPLACEMENT_NODE, startOfs, endOfs);
                return;
            }
            if (node instanceof HtmlDocument.Tag) {
                // Find elided text which needs be removed.
                HtmlDocument.Tag htmlTag = (HtmlDocument.Tag) node;
                if ("div".equals(htmlTag.getElement().getName())) {
                    for (HtmlDocument.TagAttribute attr : htmlTag
                            .getAttributes(ELIDED_TEXT_ATTRIBUTE)) {
                        if ("elided-text".equals(attr.getValue())) {
                            mEndNodeElidedTextBlock = endOfs;
                            return;
                        }
                    }
                }
            }
            super.addNode(node, startOfs, endOfs);
        }
    }
    /**
     * Strip script, noscript and comment blocks, then convert the HTML to plain text
     * without the elided text blocks.
     */
    public static String getMessageBodyWithoutElidedText(String bodyHtml) {
        if (TextUtils.isEmpty(bodyHtml)) {
            LogUtils.info(LOG_TAG, "message bodyHtml is empty");
            return "";
        }

        // Case-insensitive, non-greedy patterns, with [\s\S] to span newlines, drop script,
        // noscript and comment blocks before parsing, so "<p>a</p><script>x</script><!--c-->b"
        // becomes "<p>a</p>b".
        bodyHtml = bodyHtml.replaceAll("(?i)<script[\\s\\S]*?</script>", "");
        bodyHtml = bodyHtml.replaceAll("(?i)<noscript[\\s\\S]*?</noscript>", "");
        bodyHtml = bodyHtml.replaceAll("(?i)<!--[\\s\\S]*?-->", "");
        // <div> with attribute class="elided-text" will be removed by
        // MailMessagePlainTextConverter.
        final HtmlTree htmlTree = Utils.getHtmlTree(bodyHtml);
        htmlTree.setConverterFactory(MESSAGE_CONVERTER_FACTORY);
        return htmlTree.getPlainText();
    }

    /**
     * create new notificaiton group
     * @param cache notification settings
     * @param notificationId notification id of the group
     * @return group summary builder
     */
    private static NotificationCompat.Builder getNotificationGroup(NotificationCache cache,
            int notificationId) {
        Context context = cache.getContext();
        Folder folder = cache.getFolder();
        Account account = cache.getAccount();
        // The summary reuses the child builder setup with its own ID as delete request code and
        // opens the folder on tap. Without a folder URI it gets no tap action but is still
        // returned.
        NotificationCompat.Builder builderGroup = getNotificationBuild(cache, null, notificationId);
        if (folder == null || folder.folderUri == null) {
            LogUtils.error(LOG_TAG, "getNotificationGroup folder null!");
        } else {
            builderGroup.setContentIntent(createClickPendingIntent(context,
                    Utils.createViewFolderIntent(context, folder.folderUri.fullUri, account)));
        }
        builderGroup.setSubText(account.getDisplayName())
                .setWhen(System.currentTimeMillis()).setGroupSummary(true);
        return builderGroup;
    }

    /**
     * Get how many new notifications can be shown in the group, cancelling the oldest
     * notifications of the group when the limit is exceeded.
     * @param nm notification manager
     * @param groupKey group key
     * @param excludeId id of the group summary
     * @param conversations new conversations
     * @return count of leading conversations to post, holding the new notifications to show,
     *     0 when none can be shown
     */
    private static int getNewNotificationCount(NotificationManager nm, String groupKey,
            int excludeId, List<Conversation> conversations) {
        // A null manager or group key gives 0, so the caller posts nothing.
        int count = 0;
        if ((nm == null) || (groupKey == null)) {
            return count;
        }
        int newCcount = conversations.size();
        List<Long> ids = new ArrayList<Long>();
        List<Long> shownIds = new ArrayList<Long>();
        // Collects the new IDs so children already showing can be told apart from new ones.
        for (int i = 0; i < newCcount; i++) {
            Conversation item = conversations.get(i);
            ids.add(item.id);
        }
        StatusBarNotification[] notificationArray = nm.getActiveNotifications();
        HashMap<Long, Integer> map = new HashMap<Long, Integer>();

        for (int i = 0; i < notificationArray.length; i++) {
            StatusBarNotification sbnItem = notificationArray[i];
            Notification notifyItem = sbnItem.getNotification();

            // Only children of this group are counted, excluding the summary. They are keyed by
            // their when time, so two children with the same time count as one.
            if (groupKey.equals(notifyItem.getGroup())) {
                int id = sbnItem.getId();
                if (id != excludeId) {
                    map.put(notifyItem.when, id);
                    if (ids.contains((long) id)) {
                        newCcount--;
                        shownIds.add((long) id);
                    }
                }
            }
        }

        // canceled is the number of children shown in the group. With none shown and 49 or more
        // notifications already active, nothing is posted.
        int canceled = map.size();
        if ((canceled == 0)
                && ((notificationArray.length) >= (MAX_NOTIFICATION_SIZE - 1))) {
            LogUtils.info(LOG_TAG, "the count reach the limit, return directly");
            return 0;
        }

        // Room is 50 minus all active notifications plus this group's children, capped at 8. count
        // is how many new conversations fit, and delta is how many of the oldest children must go.
        // Example: 12 active, 7 in the group, 5 new, none showing: room 45 is capped to 8, count
        // 5, delta 5 + 7 - 8 = 4.
        int limit = (MAX_NOTIFICATION_SIZE - notificationArray.length + canceled);
        limit = (limit > MAX_NOTIFICATION_GROUP_SIZE) ? MAX_NOTIFICATION_GROUP_SIZE : limit;
        count = newCcount > limit ? limit : newCcount;
        int delta = count + canceled - limit;
        LogUtils.info(LOG_TAG, "getNewNotificationCount delta = " + delta);
        if (delta > 0) {
            // Sorting the when times in ascending order makes the first delta entries the oldest
            // children.
            List<Long> keys = new ArrayList<Long>(map.keySet());
            Collections.sort(keys);
            for (int i = 0; i < delta; i++) {
                Integer value = map.get(keys.get(i));
                if (value != null) {
                    nm.cancel(value);
                }
            }
        }
        // Conversations already showing are reposted in place, so the span covers count new ones.
        int end = 0;
        // Example: 4 conversations, the one at index 1 already showing, count 3. Indexes 0, 2 and
        // 3 are new, so end is 4 and the caller posts all four, re-posting index 1 under its
        // existing ID.
        for (int posted = 0; (end < conversations.size()) && (posted < count); end++) {
            if (!shownIds.contains(conversations.get(end).id)) {
                posted++;
            }
        }
        return (count > 0) ? end : count;
    }

    /**
     * sorted by date, newest first
     * @param conversations conversations to sort
     */
    private static void sortConversationsByDateDESC(List<Conversation> conversations) {

        // Newest dateMs first; null entries sort to the end.
        Collections.sort(conversations, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation lhs, Conversation rhs) {
                if (lhs == null && rhs == null) {
                    return 0;
                } else if (lhs == null) {
                    return 1;
                } else if (rhs == null) {
                    return -1;
                }
                if (rhs.dateMs > lhs.dateMs) {
                    return 1;
                } else if (rhs.dateMs < lhs.dateMs) {
                    return -1;
                }
                return 0;
            }
        });
    }

    public static void sendNotifications(Context context, long accountId,
            HashMap<Long, ArrayList<String>> notifications) {
        LogUtils.info(LOG_TAG, "sendNotifications " + accountId);
        if (null == context || null == notifications) {
            LogUtils.warn(LOG_TAG, "context or map is null");
            return;
        }
        // The input maps a folder ID to the new server IDs of that folder. Folders with no IDs,
        // missing folders, and folders other than inbox or sub-inbox are skipped.
        int unCount = 0;
        int unseenCount = 0;
        Account targetAccount = getNotificationAccount(context, accountId);
        if (targetAccount == null) {
            LogUtils.warn(LOG_TAG, "Tried to create a notification for a missing account " +
                    accountId);
            return;
        }
        ArrayList<Conversation> cons = new ArrayList<Conversation>();
        HashMap<Long, Folder> folderMap = new HashMap<Long, Folder>();
        Iterator<Map.Entry<Long, ArrayList<String>>> iterator = notifications.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ArrayList<String>> entry = iterator.next();
            long folderId = entry.getKey();
            ArrayList<String> serverIds = entry.getValue();
            if ((null == serverIds) || serverIds.isEmpty()) {
                continue;
            }
            Folder notificationFolder = getNotificationFolder(context, folderId);
            if (notificationFolder == null
                    || !(notificationFolder.isInbox() || notificationFolder.isSubInbox())) {
                LogUtils.warn(LOG_TAG, "folder is null or is not inbox");
                continue;
            }
            folderMap.put(folderId, notificationFolder);
            // unCount starts from the folder's unseenCount and is raised to the number of
            // conversations found, while unseenCount holds the folder's unreadCount. They are
            // passed as the unread and unseen values in that order: unseenCount 1 with 3
            // conversations stores unread = folder.unreadCount and unseen = 3.
            unCount = notificationFolder.unseenCount;
            unseenCount = notificationFolder.unreadCount;
            ArrayList<Conversation> conversations = getUnSeenConversations(
                    context, targetAccount, notificationFolder, serverIds, false);
            if (conversations != null) {
                cons.addAll(conversations);
                if (conversations.size() > unCount) {
                    unCount = conversations.size();
                }
            }
            LogUtils.debug(LOG_TAG, "sendNotifications for account " + accountId + ", folder: "
                    + folderId + ", unreadCount: " + unseenCount + ", unseenCount: " + unCount);
            // Saved even when no conversations were found; a folder whose resulting unseen value
            // is 0 has its notifications cancelled there.
            saveNewEmailServerIds(context, unseenCount, unCount, targetAccount, notificationFolder,
                    serverIds);
        }

        if (cons.isEmpty()) {
            LogUtils.warn(LOG_TAG, "there are not unseen messages, do not send notifications");
            return;
        }

        // All folders of the account go out in one batch with no starting folder, so folderMap
        // supplies each conversation's folder.
        NotificationCache cache = new NotificationCache(context, targetAccount, null, 0, true);
        cache.setResend(false);
        NotificationUtils.validateNotifications(cache, folderMap, cons);

    }

    private static Account getNotificationAccount(Context context, long accountId) {
        return getNotificationAccount(context, Uri.parse("content://com"
                + ".android.email.provider/uiaccount/" + accountId));
    }

    private static Account getNotificationAccount(Context context, Uri accountUri) {
        Cursor accountsCursor = null;
        Account targetAccount = null;
        try {
            accountsCursor = context.getContentResolver().query(accountUri,
                    UIProvider.ACCOUNTS_PROJECTION, null, null, null);
            if (accountsCursor != null && accountsCursor.moveToFirst()) {
                targetAccount = new Account(accountsCursor);
            }

        } finally {
            if (accountsCursor != null) {
                accountsCursor.close();
            }
        }
        return targetAccount;
    }

    private static Folder getNotificationFolder(Context context, long folderId) {
        return getNotificationFolder(context, Uri.parse("content://com"
                + ".android.email.provider/uifolder/" + folderId));
    }

    /**
     * Reads the first row of the folder query; a missing row is logged and returns null.
     */
    private static Folder getNotificationFolder(Context context, Uri folderUri) {
        Cursor foldersCursor = null;
        Folder folder = null;
        try {
            foldersCursor = context.getContentResolver().query(
                    folderUri, UIProvider.FOLDERS_PROJECTION, null, null, null);
            if (foldersCursor != null && foldersCursor.moveToFirst()) {
                folder = new Folder(foldersCursor);
            }
        } finally {
            if (foldersCursor != null) {
                foldersCursor.close();
            }
        }
        if (folder == null) {
            LogUtils.error(LOG_TAG, "Null folder cursor for mailbox " + folderUri);
            return null;
        }
        return folder;
    }

    public static void clearGroupNotifications(Context context, android.accounts.Account account,
            Folder folder, boolean clearMessage) {
        if ((context == null) || (account == null) || (folder == null)) {
            LogUtils.warn(LOG_TAG, "cannot clear group notificaitons");
            return;
        }

        Folder targetFolder = null;
        List<NotificationKey> keysToClear = null;
        NotificationMap map = null;
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the summary for the folder: account-level for normal folders, its own for VIP. A
        // normal folder also removes every stored key of the account, since all its normal folders
        // share that summary, and marks each of them seen when clearMessage is set. A VIP folder
        // only marks itself seen.
        nm.cancel(getNotificationId(account, folder));

        if (folder.isVip()) {
            if (clearMessage) {
                markSeen(context, folder.folderUri.fullUri);
            }
        } else {
            keysToClear = getAccountNotificationMap(context, account);
            map = getNotificationMap(context);
            for (NotificationKey k : keysToClear) {
                targetFolder = k.folder;
                // Remove the key
                map.remove(k);
                if (clearMessage) {
                    markSeen(context, targetFolder.folderUri.fullUri);
                }
            }
            map.saveNotificationMap(context);
        }
    }

    public static void collapseNotificationHeadsUp(Context context, Uri accountUri, Uri folderUri) {
        // A missing URI does nothing. A failed account lookup still reaches
        // refreshGroupNoitifition, which returns on a null account.
        if (null == accountUri || null == folderUri) {
            return;
        }
        Account account = getNotificationAccount(context, accountUri);
        Folder folder = getNotificationFolder(context, folderUri);
        refreshGroupNoitifition(context, account, folder);
    }

    /**
     * Cancel the group summary notification when it is the only notification left in its group.
     *
     * @param context context
     * @param account account
     * @param folder folder, may be null
     */
    private static void refreshGroupNoitifition(Context context, Account account,
            Folder folder) {
        if (null == context || null == account) {
            return;
        }

        // Looks for the summary, whose ID equals notificationId, and for any other notification of
        // the same group, stopping once both are seen. Only a summary left alone in its group is
        // cancelled; nothing happens when the summary is not showing.
        boolean vip = (folder == null) ? false : folder.isVip();
        int notificationId = NotificationUtils.getNotificationId(
                account.getAccountManagerAccount(), folder);
        String groupKey = NotificationUtils.getGroupKey(notificationId, vip);
        boolean empty = true;
        StatusBarNotification headUp = null;

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] notificationArray = nm.getActiveNotifications();
        for (int i = 0; i < notificationArray.length; i++) {
            StatusBarNotification snbtemp = notificationArray[i];
            Notification ntemp = snbtemp.getNotification();
            if (groupKey.equals(ntemp.getGroup())) {
                if (notificationId == snbtemp.getId()) {
                    headUp = snbtemp;
                } else {
                    empty = false;
                }
                if ((null != headUp) && !empty) {
                    break;
                }
            }
        }

        if ((null == headUp)) {
            return;
        }
        LogUtils.info(LOG_TAG, "refreshGroupNoitifition " + !empty);
        if (empty) {
            // there is only one notification, should cancel it to prevent empty group.
            nm.cancel(headUp.getId());
        }
    }

    /**
     * Remove sound, vibration and priority from the notification.
     *
     * @param notification notification to change
     */
    private static void setNotificationWithoutAttention(Notification notification) {
        // Clears the legacy sound, vibration pattern (a single zero entry), defaults and priority
        // fields; on Android 8.0 and later the channel decides sound and vibration instead.
        notification.sound = null;
        notification.vibrate = new long[] { 0L };
        notification.defaults = Notification.DEFAULT_LIGHTS;
        notification.priority = Notification.PRIORITY_DEFAULT;
    }

    /**
     * @param context A context
     * @return NotificationCompat.Builder
     */
    private static NotificationCompat.Builder getNotificationBuild(Context context, String channelName) {
        // Defaults to alerting only once, so re-posting an existing notification ID does not alert
        // again.
        return getNotificationBuild(context, channelName, true);
    }

    /**
     * 获取通知对象
     *
     * @param context A context
     * @param channelName 通知频道名
     * @param autoCancel 是否只提醒一次
     * @return NotificationCompat.Builder
     */
    public static NotificationCompat.Builder getNotificationBuild(Context context,
            String channelName, boolean autoCancel) {
        // The autoCancel argument is passed to setOnlyAlertOnce, and only on Android 8.0 and
        // later; below that, both the channel name and the flag are ignored.
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, channelName);
            builder.setOnlyAlertOnce(autoCancel);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        return builder;
    }

    /**
     * Set up the sound and vibration for the notification.
     * 获取默认的通知铃声和是否震动
     *
     * @param context The context
     * @param accountId The account that this notification is for, used when account is null
     * @param account The account, may be null
     * @return bundle with the notification enabled, ringtone uri and vibrate settings of the
     *     default inbox
     */
    public static Bundle setupSoundAndVibration(Context context, long accountId, Account account) {
        // Falls back to looking the account up by ID when none is passed. Notifications count as
        // enabled unless the folder preference was explicitly set. A missing account or default
        // inbox leaves the bundle empty, so callers must supply their own defaults.
        Bundle bundle = new Bundle();

        if (account == null) {
            account = getNotificationAccount(context, accountId);
        }
        if (account != null) {
            String address = account.getEmailAddress();

            Uri inboxUri = account.settings.defaultInbox;

            Folder targetFolder = getNotificationFolder(context, inboxUri);
            if (targetFolder != null) {
                FolderPreferences folderPreferences = new FolderPreferences(context, address,
                        targetFolder.persistentId, true);
                boolean isAudioNotification = folderPreferences.isNotificationsEnabledSet() ?
                        folderPreferences.areNotificationsEnabled() : true;
                bundle.putBoolean("key_notification_enabled", isAudioNotification);
                bundle.putString("key_ringtone_uri",
                        folderPreferences.getNotificationRingtoneUri());
                bundle.putBoolean("key_vibrate",
                        folderPreferences.isNotificationVibrateEnabled());
            } else {
                LogUtils.error(LOG_TAG, "Null folder for mailbox %s", account.settings.defaultInbox);
            }
        } else {
            LogUtils.error(LOG_TAG, "Null uiAccount for account id %d", accountId);
        }
        return bundle;
    }


    /***
     * 延迟发送一个意图,用于对普通邮件的通知进行清除操作
     *
     * @param account 账号
     */
    public static void sendClearNotificationIfNeed(final Account account) {
        if (account == null) {
            LogUtils.warn(LOG_TAG, "sendClearNotification->account is null");
            return;
        }
        // Sends the clear-notification intent with the account through MailIntentHandlerThread,
        // 200 ms later from the main thread handler.
        HwUtils.getMainThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.android.mail.action.ACTION_SEND_CLEAR_NOTIFICATION");
                intent.putExtra("account", account);
                MailIntentHandlerThread.getInstance().sendIntent(intent);
            }
        }, 200L);
    }

    /***
     * 清除一个账号的通知
     *
     * @param context 上下文
     * @param account 账号
     */
    public static void resendCancelNotificationIfNeed(Context context, Account account) {
        if (account == null || context == null) {
            LogUtils.warn(LOG_TAG, "resendCancelNotificationIfNeed->context or account is null and return");
            return;
        }
        // Under device management the clear is skipped while any account remains in the database,
        // or when this account is IMAP or POP3 and those are not allowed; otherwise it proceeds.
        if (MdmPolicyManager.emailMdmEnabled()) {
            // MDM场景下，数据库中仍有账号或当前pop3/imap账号被禁止时，不清除通知
            boolean hasAccountInDatabase = !AccountSettingPresenter.getInstance().getAccountDataSource().getAccountList().isEmpty();
            boolean isCurrentAccountForbidden = account.isImapOrPop3Account() && ! MdmPolicyManager.getInstance().isAllowPop3Imap();
            if (hasAccountInDatabase || isCurrentAccountForbidden) {
                LogUtils.warn(LOG_TAG, "when next foreground activity is MdmAccountSettingActivity or MdmRestrictImapOrPop3Task,"
                        + "don't cancel account notifications!");
                return;
            }
        }

        resendCancelNotification(context, account);
    }

    /***
     * 清除一个账号的通知
     *
     * @param context 上下文
     * @param account 账号
     */
    private static void resendCancelNotification(Context context, Account account) {
        try {
            // A combined account clears all notifications except login-failed ones, and any other
            // account clears only its own. Exceptions are logged by class name and not rethrown.
            if (account.isCombinedAccount()) {
                LogUtils.info(LOG_TAG, "cancelAllConversationNotifications");
                cancelAllConversationNotifications(context);
            } else {
                cancelAccountNotification(context, account);
            }
        } catch (Exception ex) {
            LogUtils.error(LOG_TAG, "resendCancelNotification->ex:"+ ex.getClass().getSimpleName());
        }
    }

    private static void cancelAccountNotification(Context context, Account account) {
        final android.accounts.Account accountManagerAccount = account.getAccountManagerAccount();
        // Needs a numeric account ID from the URI's last segment; a null URI or a parse result of
        // -1 returns without clearing.
        if (account.uri == null) {
            return;
        }
        final long accountId = HwUtils.parseLong(account.uri.getLastPathSegment(), -1);
        if (accountId == -1L) {
            LogUtils.warn(LOG_TAG, "cancelAccountNotification->accountId is not number. account_uri:"
                            + account.uri.toString());
            return;
        }
        final int[] notificationIds = { getNotificationId(accountManagerAccount, null), getVipNotificationId(accountManagerAccount, accountId) };
        // The map and summaries are cleared only when the account or VIP summary is actually
        // showing; otherwise the stored counts are left as they are.
        boolean isActiveNotificationExisted = isActiveNotificationExisted(context, notificationIds);
        if (isActiveNotificationExisted) {
            LogUtils.info(LOG_TAG, "cancelAccountNotification->active notifications exists. account_uri:" + account.uri.toString());
            clearAccountNotifications(context, accountManagerAccount, notificationIds);
        }
    }

    private static boolean isActiveNotificationExisted(Context context, final int[] notificationIds) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] notificationArray = notificationManager.getActiveNotifications();
        // Returns true on the first active notification whose ID is in the list.
        for (StatusBarNotification activeNotification : notificationArray) {
            int noticeId = activeNotification.getId();
            for (int activeId: notificationIds) {
                if (activeId == noticeId) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Remembers the server-ID list last notified for one folder. The constructor stores the
     * caller's list reference as given, which is null for resends without IDs.
     */
    private static class LastNotificationInfo {
        public ArrayList<String> mNewServerIds = new ArrayList<>();

        public LastNotificationInfo(ArrayList<String> newServerIds) {
            this.mNewServerIds = newServerIds;
        }
    }
}
