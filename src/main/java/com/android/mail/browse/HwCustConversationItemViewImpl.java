/*
 * Customizes a conversation list item in two ways. It draws an extra badge on items whose
 * conversation flags have bit 0x20 set, when the ro.config.calendar_cancel system property is
 * "true". It also decides which text view receives the subject and which receives the sender. The
 * property is read once in the constructor, so a new instance is needed to pick up a change. Both
 * placement methods consult isSubjectOnTop, which reads the email_display_type shared preference
 * on every call, so a changed preference applies on the next bind.
 */
package com.android.mail.browse;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.Spannable;
import android.widget.TextView;

import com.android.email.Preferences;
import com.android.email.activity.setup.HwCustGeneralPreferencesImpl;
import com.android.mail.providers.Conversation;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;

public class HwCustConversationItemViewImpl extends HwCustConversationItemView {
    private static final int CANCEL_MEETING = 1;
    private Context mContext;
    private boolean mIsSupportDeleteCanceledMeeting;

    public HwCustConversationItemViewImpl(Context context) {
        super(context);
        this.mContext = context;
        this.mIsSupportDeleteCanceledMeeting = "true".equals(HwUtility.operateSystemPropertiesString("ro.config.calendar_cancel", "false", "get"));
    }

    /**
     * Only type 1 is recognized, and any other type yields false. For type 1 the result is true
     * when bit 0x20 of convFlags is set: convFlags 0x21 gives true, while 0x01 gives false.
     */
    private boolean getConversationFlag(Conversation conversation, int type) {
        if (type == 1 && (conversation.convFlags & 0x20) == 32) {
            return true;
        }
        return false;
    }

    /**
     * The badge is drawn at (x, y) only when the property is on, the flag is set, and the item is
     * neither replied to, forwarded nor an invite. The bitmap is decoded from resources again on
     * every call.
     */
    public void drawBitmapExtend(Canvas canvas, float x, float y, ConversationItemViewModel conversationItem) {
        if (this.mIsSupportDeleteCanceledMeeting && getConversationFlag(conversationItem.conversation, 1)) {
            boolean isReplyOrForward = conversationItem.hasBeenRepliedTo && conversationItem.hasBeenForwarded;
            if (!isReplyOrForward && !conversationItem.hasBeenRepliedTo && !conversationItem.hasBeenForwarded && !conversationItem.isInvite) {
                Bitmap cancelledInviteBadge = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.ic_badge_invite_holo_light);
                canvas.drawBitmap(cancelledInviteBadge, x, y, null);
            }
        }
    }

    @Override
    public boolean isListDisplayTypeEnabled() {
        return HwCustGeneralPreferencesImpl.IS_ENABLED_LIST_DISPLAY_TYPE;
    }

    @Override
    public void customizeSubjectDisplay(TextView senderText, TextView subjectText, Spannable string) {
        if (senderText != null && subjectText != null) {
            if (isSubjectOnTop()) {
                senderText.setText(string);
            } else {
                subjectText.setText(string);
            }
        }
    }

    @Override
    public void customizeSenderDisplay(TextView senderText, TextView subjectText, Spannable string) {
        if (senderText != null && subjectText != null) {
            if (isSubjectOnTop()) {
                subjectText.setText(string);
            } else {
                senderText.setText(string);
            }
        }
    }

    /**
     * The result is true when the context is null, when the preferences are null, or when
     * email_display_type is anything but "1", including a missing key, which reads as "0". Only
     * the exact value "1" gives false.
     */
    private boolean isSubjectOnTop() {
        if (this.mContext == null) {
            return true;
        }
        SharedPreferences sharedPrefs = Preferences.getSharedPreferences(this.mContext);
        if (sharedPrefs == null || !"1".equals(sharedPrefs.getString("email_display_type", "0"))) {
            return true;
        }
        return false;
    }
}
