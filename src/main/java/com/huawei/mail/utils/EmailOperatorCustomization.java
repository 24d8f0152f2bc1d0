package com.huawei.mail.utils;

import android.content.Context;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * for operator's customization
 */
public class EmailOperatorCustomization {

    private EmailOperatorCustomization() {
    }

    /**
     * the position of email exchange need be change.
     *
     * @param context the context
     * @return true if the exchange position is customized
     */
    public static boolean isExchangePositionCustomized(Context context) {
        String ret = HwUtility.settingExGetString(context, "exchange_position_custom");
        // Only the exact lowercase string "true" enables this. A null or any other value disables
        // it.
        return "true".equals(ret);
    }

    /**
     * Get the mail domain whose notification icon is customized.
     * @param context the context
     * @return the customized mail domain setting
     */
    public static String getMailboxNotifyIconCustomized(Context context) {
        return HwUtility.settingExGetString(context, "mailbox_notify_icon_custom");
    }

    /**
     * Determine whether the mailbox icons need to be customized?
     * @param context the context
     * @return return custom icon, if custom, or return original icon
     */
    public static int getNotifiyIconIfCustomized(Context context, String emailAddress) {

        return getNotifiyIconIfCustomized(context, emailAddress, false);
    }

    public static int getNotifiyIconIfCustomized(Context context, String emailAddress, boolean isVipEmail) {
        int iconId = R.drawable.stat_notify_email;
        // A missing context or address yields the standard icon, with no VIP icon.
        if (context == null || TextUtils.isEmpty(emailAddress)) {
            LogUtils.warn("EmailOperatorCustomization", "getNotifiyIconIfCustomized->context or emailAddress is empty."
                    + " emailAddress=" + HwUtils.convertAddress(emailAddress));
            return iconId;
        }
        String notifyIconCust = getMailboxNotifyIconCustomized(context);
        String[] emailAddressList = emailAddress.split("@");
        // The address must split into exactly two parts and its domain must equal the setting
        // exactly, with case counted.
        if (emailAddressList.length == 2 && emailAddressList[1].equals(notifyIconCust)) {
            int dotIndex = notifyIconCust.lastIndexOf(".");
            // A domain without a dot cannot form a resource name, so the default icon is kept.
            if (dotIndex < 0) {
                return iconId;
            }
            // For "example.com" this looks up drawable "stat_notify_email_custom_example".
            // getIdentifier returns 0 when no such drawable exists.
            String iconNotification = "stat_notify_email_custom_" + notifyIconCust.substring(0, dotIndex);
            int customIconId = context.getResources().getIdentifier(iconNotification,
                    "drawable", context.getPackageName());
            if (customIconId != 0) {
                iconId = customIconId;
            }
        } else {
            // The VIP icon applies only when the operator domain does not match. A matching domain
            // always gets the custom icon.
            if (isVipEmail) {
                iconId = R.drawable.ic_notification_email_vip;
            }
        }

        return iconId;
    }
}
