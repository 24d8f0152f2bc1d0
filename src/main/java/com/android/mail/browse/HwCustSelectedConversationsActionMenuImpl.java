/*
 * When ro.config.email_delete_confirm is "true", read once at class load, the delete action
 * requests a custom confirmation. Its text becomes a plural string chosen by the number of
 * conversations. Every other action keeps the caller's message.
 */
package com.android.mail.browse;

import android.content.Context;

import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;

public class HwCustSelectedConversationsActionMenuImpl extends HwCustSelectedConversationsActionMenu {
    private static final boolean IS_SUPPORT_DELETE_CONFIRMATION = "true".equals(HwUtility.operateSystemPropertiesString("ro.config.email_delete_confirm", "false", "get"));

    @Override
    public boolean isCustShowDialog(int id, boolean confirmation) {
        // All three must hold: the property is on, confirmation is requested, and the id is the
        // delete action.
        return IS_SUPPORT_DELETE_CONFIRMATION && confirmation && R.id.delete == id;
    }

    @Override
    public CharSequence getConfirmationMessage(CharSequence message, Context context, int id, int conversationCount) {
        if (IS_SUPPORT_DELETE_CONFIRMATION && R.id.delete == id) {
            // The count selects the plural form; for example, 3 selected conversations gives the
            // plural text for 3, replacing the incoming message.
            return Utils.formatPlural(context, R.plurals.confirm_delete_selection_items, conversationCount);
        }
        return message;
    }
}
