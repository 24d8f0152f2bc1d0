/*
 * Extends the message header in two ways. When ro.config.calendar_cancel is "true", a message with
 * bit 32 of messageFlags makes the header open its invite area. On
 * HwCustUtilityImpl.IS_ATT_OR_CRICKET builds, web addresses and phone numbers in the subject
 * become links. The property is read per instance, at construction.
 */
package com.android.mail.browse;

import android.content.Context;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import com.android.email.HwCustUtilityImpl;
import com.android.mail.providers.Message;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.ui.HyperLinker;

public class HwCustMessageHeaderViewImpl extends HwCustMessageHeaderView {
    private boolean mIsSupportDeleteCanceledMeeting = "true".equals(HwUtility.operateSystemPropertiesString("ro.config.calendar_cancel", "false", "get"));

    public HwCustMessageHeaderViewImpl(Context context) {
        super(context);
    }

    @Override
    public void setMessageDetailsExtend(Message mMessage, MessageHeaderView headerView) {
        if (isShouldShowInvite(mMessage)) {
            headerView.openShowInvite();
        }
    }

    /**
     * With the property off this is always false, so setMessageDetailsExtend never opens the
     * invite area.
     */
    private boolean isShouldShowInvite(Message message) {
        if (this.mIsSupportDeleteCanceledMeeting) {
            return isFlaggedCalendarCancel(message);
        }
        return false;
    }

    private boolean isFlaggedCalendarCancel(Message message) {
        return (message.messageFlags & 32) == 32;
    }

    @Override
    public void linkifySubject(TextView subject) {
        if (HwCustUtilityImpl.IS_ATT_OR_CRICKET && subject != null && !HwUtils.containsUnsupportedCharacters(subject.getText().toString())) {
            Linkify.addLinks(subject, HyperLinker.WEB_URL, "https://", new String[]{"http://", "rtsp://"}, new Linkify.MatchFilter() {
                @Override
                public boolean acceptMatch(CharSequence s, int start, int end) {
                    // The match is widened two characters back and rejected if that span matches
                    // the email address pattern. A match that starts within the first two
                    // characters (start < 2) is always accepted.
                    start -= 2;
                    if (start >= 0 && s.toString().substring(start, end).matches(Patterns.EMAIL_ADDRESS.toString())) {
                        return false;
                    }
                    return true;
                }
            }, null);
            Linkify.addLinks(subject, HyperLinker.WEB_PHONE, "tel:", new Linkify.MatchFilter() {
                @Override
                public boolean acceptMatch(CharSequence s, int start, int end) {
                    // Whitespace, dots and dashes are stripped before the length check. For
                    // example, "555-123.4567" becomes "5551234567", which is 10 characters and
                    // inside the 7 to 20 range, so it is linked unless the raw match contains a
                    // date pattern.
                    String phone = s.toString().substring(start, end).replaceAll("\\s+", "").replace(".", "").replace("-", "");
                    if (phone.length() <= 20 && phone.length() >= 7) {
                        return !HyperLinker.DATE_PATTERN.matcher(s.subSequence(start, end)).find();
                    } else {
                        return false;
                    }
                }
            }, null);
        }
    }
}
