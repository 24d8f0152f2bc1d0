package com.android.mail.providers;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * Customization hook of MessageModification, made through HwCustUtils: puts the meeting info of a
 * message that has one (a proposed new meeting time) also where forwarding meetings is off.
 */
public class HwCustMessageModification {
    public void putMeetingInfo(ContentValues values, String meetingInfo) {
        if (!TextUtils.isEmpty(meetingInfo)) {
            MessageModification.putMeetingInfo(values, meetingInfo);
        }
    }
}
