/*
 * Maps send-too-large (218) and send-retry (219) exception types to message strings, and tells
 * through two settings whether handling for these failures is switched on.
 */
package com.huawei.mail.utils;

import com.android.emailcommon.mail.MessagingException;
import com.android.mail.ui.HwCustMailActionBarViewImpl;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

public class HwCustMessagingExceptionStringsImpl extends HwCustMessagingExceptionStrings {
    @Override
    public int getMessagingExceptionStrings(MessagingException me) {
        int id;
        // Unlike the base class, any type other than 218 or 219 gets the network-error string
        // rather than -1.
        switch (me.getExceptionType()) {
            // send too large failure
            case 218:
                id = R.string.send_too_large_fail_please_edit_the_message;
                break;
            // send retry failure
            case 219:
                // For a retry failure, the static flag read here picks the generic failure title
                // instead of the retry message.
                if (HwCustMailActionBarViewImpl.IS_RESTRICT_DRAFT_MOVE) {
                    id = R.string.notification_failed_title;
                } else {
                    id = R.string.send_retry_fail_message;
                }
                break;
            default:
                id = R.string.status_network_error;
                break;
        }

        return id;
    }

    //SEND_RETRY_FAIL
    public boolean isEnableSendRetryFail() {
        return "true".equals(HwUtility.settingExGetString(HwUtils.getAppContext(), "email_send_retry"));
    }

    //SEND_TOO_LARGE_FAIL
    public boolean isEnableSendTooLarge() {
        return "true".equals(HwUtility.settingExGetString(HwUtils.getAppContext(), "showSendMailfailToast"));
    }

    @Override
    public boolean isEnableSendTooLargeOrSendRetryFail() {
        // On when either setting is exactly "true"; any other value, including a missing one,
        // counts as off.
        return isEnableSendTooLarge() || isEnableSendRetryFail();
    }

    @Override
    public boolean isSendTooLargeOrSendRetryFailException(MessagingException me) {
        // Checks only the type, not the enable settings, so callers must check both.
        if (me.getExceptionType() == 218
                || me.getExceptionType() == 219) {
            return true;
        }
        return false;
    }
}
