/*
 * Keeps the per-message view state of a conversation header: whether it is expanded and whether
 * pictures show, both changed freely through setters. The long received-time text is formatted on
 * first request and then reused.
 */
package com.android.mail.browse;

import com.android.mail.FormattedDateBuilder;

/** The header of one message in the conversation view, with its expanded and pictures state. */
public class MessageHeaderItem {
    private final FormattedDateBuilder mDateBuilder;
    private final ConversationMessage mMessage;
    private boolean mExpanded;
    private boolean mShowImages;
    private CharSequence mTimestampLong;

    public MessageHeaderItem(FormattedDateBuilder dateBuilder, ConversationMessage message, boolean expanded,
            boolean showImages) {
        mDateBuilder = dateBuilder;
        mMessage = message;
        mExpanded = expanded;
        mShowImages = showImages;
    }

    public ConversationMessage getMessage() {
        return mMessage;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    public boolean getShowImages() {
        return mShowImages;
    }

    public void setShowImages(boolean showImages) {
        mShowImages = showImages;
    }

    public CharSequence getTimestampLong() {
        // Formatted once from dateReceivedMs; later calls return the cached text even if the
        // message's date changes.
        if (mTimestampLong == null) {
            mTimestampLong = mDateBuilder.formatLongDateTime(mMessage.dateReceivedMs);
        }
        return mTimestampLong;
    }

    /**
     * Writes to the message object given to the constructor, not a copy, so every holder of that
     * same object sees the new attachments.
     */
    public void setAttachmentsJson(String json) {
        mMessage.setAttachmentsJson(json);
    }
}
