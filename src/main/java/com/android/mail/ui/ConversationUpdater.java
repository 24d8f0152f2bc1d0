package com.android.mail.ui;

import com.android.mail.ContactInfoSource;

/** What the conversation view asks the controller to change in the shared UI. */
public interface ConversationUpdater {
    void setCurrentMsgStar(boolean starred);

    void setStarOnClickListener(android.view.View.OnClickListener listener);

    void setContactInfoSourceToActionBar(ContactInfoSource source);

    void updateContactPhoto();

    /** Leaves the conversation for the list when its sender stopped being a VIP there; true if it did. */
    boolean removeVipMemberIfBackToList();
}
