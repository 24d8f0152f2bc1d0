package com.android.mail.browse;

/**
 * Callbacks from AttachmentActionHandler to the attachment widget. A negative getPosition disables
 * auto preview.
 */
public interface AttachmentViewInterface {

    /**
     * Return the position of attachment.
     * @return the position of the attachment
     */
    int getPosition();

    /**
     * Load the attachment.
     */
    void loadAttachment();

    /**
     * View the attachment.
     */
    void viewAttachment();

    /**
     * Update progress for {@link AttachmentActionHandler#updateStatus()}.
     */
    void updateProgress();

    /**
     * Update view based on state of attachment.
     */
    void onUpdateStatus();
}
