/*
 * Customizes the outbox action menu when draft moving is restricted, which requires two settings
 * and a system property all equal to "true". In that case the outbox gets a custom menu resource.
 * The edit item is shown only for an outbox message whose serverId parses to MAX_RETRY_COUNT, and
 * it is enabled only while the outbox is not sending.
 */
package com.android.mail.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;

import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.Message;
import com.android.mail.utils.Utils;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.CommonHelper;

public class HwCustMailActionBarViewImpl extends HwCustMailActionBarView {

    /**
     * Read once when the class loads; only the exact string "true" enables it.
     */
    public static final boolean IS_RESTRICT_DRAFT_MOVE = "true".equals(HwUtility.operateSystemPropertiesString(
            "ro.config.restrict_draft_move", "false", "get"));

    private static final String RO_DENSITY = "ro.sf.lcd_density";

    private static final int DEV_DPI = SystemPropertiesEx.getInt(RO_DENSITY, 160);

    private static final String TAG = "HwCustMailActionBarViewImpl";

    /**
     * The serverId value that makes the edit item visible.
     */
    private static final int MAX_RETRY_COUNT = 3;

    @Override
    public int getOutboxMenuLayout(int layout) {
        if (isDraftMoveRestricted()) {
            return R.menu.conversation_actions_for_outbox_cust;
        }
        return layout;
    }

    @Override
    public void displayEditForFailedLargeMsg(Context context, final Conversation conversation,
        Folder folder, Menu menu) {
        if (!isDraftMoveRestricted()) {
            return;
        }
        if ((context == null) || (menu == null) || (conversation == null)) {
            return;
        }
        Message msg = CommonHelper.getMessageByConversation(context, conversation);
        if ((msg == null) || (folder == null)) {
            return;
        }
        // serverId drives visibility. "3" parses to 3 and shows the item. "2" gives 2 and hides
        // it. An empty or non-digit value keeps 0 and hides it. A digits-only value too large for
        // int throws, stays at 3 and shows it.
        String info = msg.serverId;
        int smallSize = 0;
        if (!TextUtils.isEmpty(info) && TextUtils.isDigitsOnly(info)) {
            smallSize = MAX_RETRY_COUNT;
            try {
                smallSize = Integer.valueOf(info);
            } catch (NumberFormatException e) {
                // keep the default retry count
            }
        }
        boolean isShow = folder.isOutbox() && smallSize == MAX_RETRY_COUNT;
        // Visibility and enablement are set separately; a hidden item is always also disabled, and
        // a shown one is disabled while the outbox is sending.
        Utils.setMenuItemVisibility(menu, R.id.edit, isShow);

        // Disable editing while the outbox is sending.
        Utils.setMenuItemEnabled(menu, R.id.edit, !isShow || HwUtils.isOutboxAndSending() ? false : true);
    }

    /**
     * Read from settings on every call, unlike the property cached in IS_RESTRICT_DRAFT_MOVE.
     */
    public static boolean isEnableSendRetryFail() {
        return "true".equals(HwUtility.settingExGetString(HwUtils.getAppContext(), "email_send_retry"));
    }

    public static boolean isEnableSendTooLarge() {
        return "true".equals(HwUtility.settingExGetString(HwUtils.getAppContext(), "showSendMailfailToast"));
    }

    /**
     * All three conditions must be "true"; either setting missing turns the restriction off.
     */
    public static boolean isDraftMoveRestricted() {
        return isEnableSendRetryFail() && isEnableSendTooLarge() && IS_RESTRICT_DRAFT_MOVE;
    }
}
