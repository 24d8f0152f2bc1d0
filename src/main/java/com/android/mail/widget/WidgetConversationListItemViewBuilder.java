/*
 * Builds one row of the mail widget's conversation list as a RemoteViews from a conversation plus
 * caller-formatted date, sender text and subject. getStyledView fills a fixed item layout from the
 * conversation's read, star, attachment and aggregation state. The attachment bitmap lives in a
 * field. It is loaded once at construction and reloaded through a themed context whenever a row
 * needs the attachment icon, so each such call changes shared state.
 */
package com.android.mail.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RemoteViews;

import com.android.mail.providers.Conversation;
import com.android.mail.utils.FolderUri;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * Builds the {@link RemoteViews} of a widget list item for a given {@link Conversation}.
 */
public class WidgetConversationListItemViewBuilder {

    /**
     * Context given at construction; supplies the package name, the empty-subject placeholder and
     * the first attachment bitmap.
     */
    private final Context mContext;
    /**
     * Overwritten by every initProperties call, so it holds the bitmap drawn from the last context
     * passed there.
     */
    private Bitmap mAttachment;

    public WidgetConversationListItemViewBuilder(Context context) {
        mContext = context;
        initProperties(mContext);
    }

    /**
     * Returns a new RemoteViews on each call. A null or empty subject becomes a placeholder
     * string. The star icon is set only when hasStar is true; otherwise the star view keeps
     * whatever the layout defines.
     */
    public RemoteViews getStyledView(CharSequence convFormatDate, Conversation conversation,
                                     FolderUri folderUri, int layout,
                                     SpannableStringBuilder sendersInfo, String subject,
                                     boolean hasStar, boolean isVipSender, Context context) {
        final boolean unread = !conversation.isRead();
        final String snippet = conversation.getSnippet();
        // Whether an attachment icon appears depends only on what Utils.shouldShowAttIcon returns
        // for the two attachment flags.
        boolean needReplacePreIcon = Utils.shouldShowAttIcon(conversation.hasAttachments,
                conversation.allAttachmentIsInline);
        String mSubject = subject;
        if (TextUtils.isEmpty(mSubject)) {
            mSubject = mContext.getResources().getString(R.string.conversation_subject_is_empty);
        }
        SpannableStringBuilder subjectsb = new SpannableStringBuilder(mSubject);
        SpannableStringBuilder ssb = new SpannableStringBuilder(snippet);
        Bitmap attachmentIcon = null;
        // Themed context used to load the attachment icon
        Context context2 = new ContextThemeWrapper(context, 33947656);
        // The bitmap is reloaded from the themed wrapper of the caller's context rather than
        // mContext, and mAttachment is replaced as a side effect.
        if (needReplacePreIcon) {
            initProperties(context2);
            attachmentIcon = mAttachment;
        }
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.widget_conversation_list_item);
        // INVISIBLE rather than GONE keeps the dot's space in the layout, so text starts at the
        // same place for read and unread rows.
        if (unread) {
            views.setViewVisibility(R.id.widget_unread_dot, View.VISIBLE);
            views.setImageViewResource(R.id.widget_unread_dot,R.drawable.ic_unread_dot_blue);
        } else {
            views.setViewVisibility(R.id.widget_unread_dot, View.INVISIBLE);
        }
        // toString drops any spans on the sender text, while subject and snippet are passed as
        // spannables and keep theirs.
        views.setTextViewText(R.id.widget_senders, sendersInfo.toString());
        views.setTextViewText(R.id.widget_date, convFormatDate);
        views.setTextViewText(R.id.widget_subject, subjectsb);
        views.setTextViewText(R.id.widget_snippet, ssb);
        if (attachmentIcon != null) {
            views.setViewVisibility(R.id.widget_attachment, View.VISIBLE);
            views.setImageViewBitmap(R.id.widget_attachment, attachmentIcon);
        } else {
            views.setViewVisibility(R.id.widget_attachment, View.GONE);
        }
        views.setViewVisibility(R.id.widget_vip, isVipSender ? View.VISIBLE : View.GONE);
        if (hasStar) {
            Icon star = Icon.createWithResource(context, conversation.isStarred()?
                    R.drawable.btn_star_on_convo_holo_light :R.drawable.btn_star_off_convo_holo_light);
            views.setImageViewIcon(R.id.widget_star, star);
        }
        // The count text is always set but only shown for aggregation groups.
        views.setTextViewText(R.id.widget_aggregate_count,
                Integer.toString(conversation.aggregationMemberCount));
        views.setViewVisibility(R.id.widget_aggregate_count,
                conversation.isAggregationGroup() ? View.VISIBLE : View.GONE);
        return views;
    }

    /**
     * Converts the attachment drawable, resolved against the given context's theme, into a bitmap
     * and stores it in mAttachment.
     */
    private void initProperties(Context context) {
        mAttachment = HwUtils.drawableToBitmap(
                context.getDrawable(R.drawable.widget_ic_attachment_holo_light));
    }
}
