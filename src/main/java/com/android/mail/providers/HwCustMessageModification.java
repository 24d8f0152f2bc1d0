package com.android.mail.providers;

import android.content.ContentValues;

/**
 * Customization hook of MessageModification, made through HwCustUtils. The base adds nothing: the
 * meeting info is already put by MessageModification.
 */
public class HwCustMessageModification {
    public void putMeetingInfo(ContentValues values, String meetingInfo) {
    }
}
