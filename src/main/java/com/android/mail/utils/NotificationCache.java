/*
 * Works out the alert settings for one mail notification (vibration, ringtone URI, heads-up
 * display and priority) and applies them to a NotificationCompat.Builder. Type 1 selects VIP mode,
 * which reads VipPreferences and swaps the folder for the account's VIP inbox. Other types read
 * FolderPreferences for the current folder. The constructor, setFolder and setType refresh the
 * cached values through initNotificationRingtone. getConfigurationNotification is the usual way
 * out: it applies the cached values to the builder and builds the notification.
 */
package com.android.mail.utils;

import android.app.Notification;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.android.baseutils.LogUtils;
import com.android.mail.preferences.FolderPreferences;
import com.android.mail.preferences.VipPreferences;
import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.huawei.emailcommon.utility.RingtoneUtil;

/**
 * Caches the notification settings for an account and folder.
 */
public class NotificationCache {
    private static final String TAG = "NotificationCache";
    private Context mContext;
    private boolean mIsAttention;
    private boolean mIsVip;
    private Account mAccount;
    private Folder mFolder;
    private boolean mIsVibrate;
    private String mRingtoneUri;
    private int mPriority;
    /**
     * Starts true and only the VIP branch of initNotificationRingtone changes it; setType puts it
     * back to true for non-VIP types. It is the sole input to mPriority.
     */
    private boolean mIsShowInHeadUp = true;
    /**
     * Only stored and returned for callers; nothing in this class reads it.
     */
    private boolean mIsResend;
    private int mType;

    /**
     * In VIP mode the folder argument is ignored and replaced by the VIP inbox, which can be null.
     * Settings are loaded only when in VIP mode or when a folder is present, so a non-VIP cache
     * with a null folder keeps vibration off and no ringtone.
     */
    public NotificationCache(Context context, Account account, Folder folder,
            int type, boolean isAttention) {
        mContext = context;
        mAccount = account;
        mFolder = folder;
        mIsAttention = isAttention;
        mType = type;
        // type 1 is the VIP notification type
        mIsVip = type == 1;
        if (mIsVip) {
            mFolder = getVipInbox(mContext, mAccount);
            initNotificationRingtone();
        }
        if (mFolder != null) {
            initNotificationRingtone();
        }
    }

    public Context getContext() {
        return mContext;
    }

    public Account getAccount() {
        return mAccount;
    }

    public Folder getFolder() {
        return mFolder;
    }

    public boolean getIsAttention() {
        return mIsAttention;
    }

    public boolean getIsResend() {
        return mIsResend;
    }

    public void setResend(boolean resend) {
        mIsResend = resend;
    }

    public boolean getIsVip() {
        return mIsVip;
    }

    /**
     * Settings are reloaded only when no folder was set before. Replacing an existing folder keeps
     * the vibration and ringtone computed for the earlier one.
     */
    public void setFolder(Folder folder) {
        boolean needInitNotificationRingtone = false;
        if (mFolder == null) {
            needInitNotificationRingtone = true;
        }
        mFolder = folder;
        if (needInitNotificationRingtone) {
            initNotificationRingtone();
        }
    }

    /**
     * Leaving VIP mode clears the VIP inbox, vibration and ringtone so VIP values don't carry
     * over. Example: VIP to type 2 gives a null folder and vibration off, and no reload happens.
     */
    public void setType(int type) {
        boolean wasVip = mIsVip;
        mType = type;
        // type 1 is the VIP notification type
        mIsVip = type == 1;
        if (mIsVip) {
            mFolder = getVipInbox(mContext, mAccount);
        } else {
            mIsShowInHeadUp = true;
            if (wasVip) {
                mFolder = null;
                mIsVibrate = false;
                mRingtoneUri = null;
            }
        }
        if (mIsVip || mFolder != null) {
            initNotificationRingtone();
        }
    }

    private void initNotificationRingtone() {
        // type 2 is the muted notification type
        boolean isMuted = mType == 2;
        if (mContext.getSystemService(Context.AUDIO_SERVICE) instanceof AudioManager) {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            if (isMuted || am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                isMuted = true;
            }
        }
        if (mIsVip) {
            VipPreferences vipPreferences = new VipPreferences(mContext);
            // check the SystemNotification's existence
            if (!vipPreferences.isFollowSystemNotificationSet()) {
                // init the system notification mode
                boolean followSystemNotification = RingtoneUtil
                        .isFollowSysRingtone(mContext);
                String old = RingtoneUtil.getInitRingtoneUri(mContext,
                        followSystemNotification);
                vipPreferences.setNotificationRingtoneUri(mContext, old,
                        followSystemNotification);
            }

            // Notification Banners
            mIsShowInHeadUp = vipPreferences.isNotificationBanners();

            // In VIP mode muting only stops vibration; the ringtone URI is still taken from
            // preferences.
            mIsVibrate = !isMuted && vipPreferences.isNotificationVibrateEnabled();
            mRingtoneUri = RingtoneUtil.getRingtoneUri(mContext,
                    vipPreferences.isFollowSystemNotification(),
                    vipPreferences.getNotificationRingtoneUri());
        } else if (mFolder != null) {
            // Folder preferences are keyed by the account's email address and a persistent folder
            // id, and inbox or sub-inbox folders are flagged as such.
            String folderId = FolderPreferences.getDefaultPersistentId(mContext, mAccount, mFolder,
                    true);

            FolderPreferences folderPreferences = new FolderPreferences(mContext, mAccount.getEmailAddress(), folderId,
                    mFolder.isInbox() || mFolder.isSubInbox());

            folderPreferences.areNotificationsEnabled();
            // A muted folder notification gets neither vibration nor sound.
            if (isMuted) {
                mIsVibrate = false;
                mRingtoneUri = null;
            } else {
                mIsVibrate = folderPreferences.isNotificationVibrateEnabled();
                mRingtoneUri = RingtoneUtil.getRingtoneUri(mContext,
                    folderPreferences.isFollowSystemNotification(),
                    folderPreferences.getNotificationRingtoneUri());
            }
        } else {
            LogUtils.info(TAG, "Do nothing");
        }
        // Derived last so it reflects the heads-up flag: true gives PRIORITY_HIGH, false gives
        // PRIORITY_DEFAULT.
        mPriority = mIsShowInHeadUp ? NotificationCompat.PRIORITY_HIGH
                : NotificationCompat.PRIORITY_DEFAULT;
    }

    /**
     * Reads the account id from the last segment of the account URI (a last segment of 5 gives id
     * 5) and builds a Folder from the first row of the VIP inbox query. Returns null on null
     * arguments, a non-numeric segment or an empty result, and closes the cursor in every case.
     */
    private Folder getVipInbox(Context context, Account account) {
        if (context == null || account == null) {
            return null;
        }
        Cursor cursor = null;
        Folder folder = null;
        try {
            long accountId = Long.parseLong(account.uri.getLastPathSegment());
            cursor = context.getContentResolver().query(Folder.getVipInboxUri(accountId),
                    UIProvider.FOLDERS_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                folder = new Folder(cursor);
            } else {
                LogUtils.warn(TAG, "getVipInbox -> vip inbox is null");
            }
        } catch (NumberFormatException e) {
            LogUtils.error(TAG, "getVipInbox -> bad account uri ");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return folder;
    }

    /**
     * set the notification's vibrate tone , soundUri or
     * ringerMode
     *
     * @param builder       the notification builder
     * @param showSound     whether to ring the the notification
     * @param isSilent      whether vibration is suppressed
     */
    public void setNotificationSoundAndVibrate(NotificationCompat.Builder builder, boolean showSound, boolean isSilent) {
        if (builder == null) {
            LogUtils.warn(TAG, "setNotificationSoundAndVibrate->notification is null");
            return;
        }
        if (!showSound) {
            return;
        }

        // Lights are always requested. Vibration joins the defaults only when it is enabled and
        // not suppressed. When disabled, a zero pattern is set explicitly; when enabled but
        // suppressed, neither is done.
        int defaults = Notification.DEFAULT_LIGHTS;
        // vibrate only when vibration is enabled and not suppressed
        if (mIsVibrate && !isSilent) {
            defaults |= Notification.DEFAULT_VIBRATE;
        } else if (!mIsVibrate) {
            builder.setVibrate(new long[] { 0 });
        } else {
            LogUtils.info(TAG, "Do nothing");
        }
        // A null or empty ringtone URI means no sound.
        builder.setSound(TextUtils.isEmpty(mRingtoneUri) ? null
                : Uri.parse(mRingtoneUri));
        // The defaults never include DEFAULT_SOUND, so the sound set above is kept.
        builder.setDefaults(defaults);
    }

    /**
     * get the builder of the configuration notification
     *
     * @param builder           the builder for constructing notification
     * @param showSound         whether to ring the the notification
     * @param onlyAlertOnce     whether only alerts once
     * @param isSilent          whether vibration is suppressed
     * @return the built notification
     */
    public Notification getConfigurationNotification(NotificationCompat.Builder builder, boolean showSound
            , boolean onlyAlertOnce, boolean isSilent) {
        // builder must be non-null, since the lines below use it directly. With showSound false,
        // priority and the alert-once flag are still applied.
        setNotificationSoundAndVibrate(builder, showSound, isSilent);
        builder.setPriority(mPriority);
        builder.setOnlyAlertOnce(onlyAlertOnce);
        return builder.build();
    }

    public int getType() {
        return mType;
    }
}
