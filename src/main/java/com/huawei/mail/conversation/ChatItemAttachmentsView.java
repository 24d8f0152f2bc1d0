package com.huawei.mail.conversation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.android.mail.browse.MessageAttachmentBar;
import com.android.mail.providers.Account;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.Conversation;
import com.huawei.email.R;
import com.huawei.mail.conversation.attachment.AblumView;
import com.huawei.mail.conversation.attachment.GridImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The attachments of a mail in the chat list: pictures as a grid of thumbnails, other files as
 * one bar each.
 */
public class ChatItemAttachmentsView extends LinearLayout {
    public ChatItemAttachmentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Shows the attachments of conversation.
     *
     * @param textArea the mail's text, above the attachments
     * @param itemView the chat row holding this view
     */
    public void bind(ChatCallback callback, Conversation conversation, View textArea, List<Attachment> attachments,
            ChatItemView itemView) {
        removeAllViews();
        if (attachments == null || attachments.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        final Account account = callback.getAccount();
        final List<GridImageView> images = new ArrayList<>();
        final List<Attachment> files = new ArrayList<>();
        for (Attachment attachment : attachments) {
            final String type = attachment.getContentType();
            if (type != null && type.startsWith("image/")) {
                final GridImageView image = new GridImageView(getContext());
                image.setDataObject(attachment, account);
                image.setAccount(account);
                images.add(image);
            } else {
                files.add(attachment);
            }
        }
        if (!images.isEmpty()) {
            final AblumView album = new AblumView(getContext());
            addView(album, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            album.setImageList(images);
        }
        for (Attachment attachment : files) {
            // The bar finds its title, size and buttons in its layout, as the conversation's do.
            final MessageAttachmentBar bar = (MessageAttachmentBar) LayoutInflater.from(getContext())
                    .inflate(R.layout.conversation_message_attachment_bar, this, false);
            addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            bar.setAccount(account);
            bar.render(attachment, account.uri, account.protocol);
        }
    }
}
