package com.android.mail.ui;

import com.android.mail.ContactInfoSource;

/** What the conversation view asks the controller to change in the shared UI. */
public interface ConversationUpdater {
    void setCurrentMsgStar(boolean starred);

    void setStarOnClickListener(android.view.View.OnClickListener listener);

    void setContactInfoSourceToActionBar(ContactInfoSource source);

    void updateContactPhoto();

    void removeVipMemberIfBackToList();
}
