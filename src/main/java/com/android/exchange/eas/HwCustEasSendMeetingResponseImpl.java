/*
 * When a settings flag is "true", puts the user's meeting response text in front of the message
 * body before the message is sent.
 */
package com.android.exchange.eas;

import android.content.Context;
import android.text.TextUtils;

import com.android.emailcommon.provider.EmailContent;
import com.huawei.emailcommon.utility.HwUtility;

public class HwCustEasSendMeetingResponseImpl extends HwCustEasSendMeetingResponse {
    private static final String MAILITEMSREQUEST_USER_RESPONSE_CHOICE_HW_SETTING = "true";

    private boolean isEmailInviteResponseCustomized(Context context) {
        return MAILITEMSREQUEST_USER_RESPONSE_CHOICE_HW_SETTING.equals(
                HwUtility.settingExGetString(context, "hw_show_calendar_invite_dialog"));
    }

    @Override
    public void updateMessageWithUserResponse(Context context, EmailContent.Message msg, String response) {

        // Null context or message leaves the message unchanged.
        if (context == null || msg == null)
            return;

        if (isEmailInviteResponseCustomized(context) && !TextUtils.isEmpty(response)) {
            // The response goes first, followed by the platform line separator and then the old
            // text, e.g. "Accept" and "See you" give "Accept", a newline, then "See you".
            msg.mText = response + System.lineSeparator() + msg.mText;
        }
    }
}
