/*
 * Customizes meeting-invite responses when the setting "hw_show_calendar_invite_dialog" is "true":
 * it shows a toast for each response kind and sends any user-edited body text with the response.
 * Otherwise it shows one generic confirmation and sends the plain response. The context given to
 * the constructor drives toasts and the setting check in showToastTip, while
 * sendEditedMeetingResponseIfEdited checks the context it is passed.
 */
package com.android.email.activity.setup;

import android.content.ContentValues;
import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.emailcommon.service.EmailServiceProxy;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

public class HwCustEmailInviteResponseImpl extends HwCustEmailInviteResponse {
    public static final String ACTION_MEETING_RESPONSE_WITH_COMMENT =
            "com.android.email.intent.action.MEETING_RESPONSE_WITH_COMMENT";

    private static final String TAG = "HwCustEmailInviteResponseImpl";
    /**
     * Read once at class load and only returned by isSkipCalInviteMsgDelete.
     */
    private static boolean sIsSkipCalInviteMsgDelete =
            "true".equals(HwUtility.operateSystemPropertiesString(
                    "ro.config.skip_cal_inv_msg_del", "false", "get"));

    private Context mContext;

    public HwCustEmailInviteResponseImpl(Context context) {
        super(context);
        this.mContext = context;
    }

    public boolean isEmailInviteResponseCustomized(Context context) {
        return "true".equals(HwUtility.settingExGetString(context,
                "hw_show_calendar_invite_dialog"));
    }

    @Override
    public boolean isCustEnable() {
        return true;
    }

    @Override
    public boolean isEqualMeetingAction(String action) {
        if (ACTION_MEETING_RESPONSE_WITH_COMMENT.equals(action)) {
            return true;
        }
        return false;
    }

    @Override
    public void showToastTip(int response) {
        if (isEmailInviteResponseCustomized(mContext)) {
            // Codes 1 to 3 each get their own toast. Any other code, including 4, shows nothing in
            // customized mode.
            switch (response) {
                case 1: // accepted
                    HwUtils.showToastLong(mContext, R.string.message_view_invite_toast_yes);
                    break;
                case 2: // tentative
                    HwUtils.showToastLong(mContext, R.string.message_view_invite_toast_maybe);
                    break;
                case 3: // declined
                    HwUtils.showToastLong(mContext, R.string.message_view_invite_toast_no);
                    break;
                default:
                    break;
            }
        } else {
            // In plain mode, code 4 is the one response that gets no confirmation toast.
            final boolean isCanceled = (response == 4);
            if (!isCanceled) {
                HwUtils.showToastLong(mContext, R.string.confirm_response);
            }
        }
    }

    public boolean isSkipCalInviteMsgDelete() {
        return sIsSkipCalInviteMsgDelete;
    }

    @Override
    public void sendEditedMeetingResponseIfEdited(Context context, ContentValues messageToUpdate,
            long messageId, int response, EmailServiceProxy svc) throws RemoteException {
        // Nothing is sent when either the context or the proxy is null.
        if (context != null && svc != null) {
            if (isEmailInviteResponseCustomized(context) && messageToUpdate != null) {
                String bodyText = messageToUpdate.getAsString("bodyText");
                // An absent or empty body falls back to the plain response, so the comment variant
                // is used only with real text.
                if (!TextUtils.isEmpty(bodyText)) {
                    svc.sendUserEditedMeetingResponse(messageId, response, bodyText);
                } else {
                    svc.sendMeetingResponse(messageId, response);
                }
            } else {
                svc.sendMeetingResponse(messageId, response);
            }

        }
    }
}
