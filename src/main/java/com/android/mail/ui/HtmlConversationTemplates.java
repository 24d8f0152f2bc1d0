/*
 * Builds the conversation page in order: `startConversation` opens a container, each
 * `appendMessageHtml` adds one message block, and `endConversation` wraps them in a full document
 * and resets the builder. The page's script lets the hosting view reload images of given messages
 * and swap `cid:` images for local URIs through the `mail` bridge, and can signal when loading is
 * done.
 */
package com.android.mail.ui;

import android.content.Context;
import android.text.TextUtils;

import com.android.mail.browse.ConversationMessage;
import com.android.mail.providers.Message;

/**
 * Builds the HTML page of the conversation view: one block per message, and a small script with
 * the functions the view calls (unblockImages, linkBodyFinished, updateInlineImgToLocal,
 * resizePageWhenOrientationChanged) and the content-ready signal to the "mail" bridge.
 */
public class HtmlConversationTemplates {
    /**
     * `unblockImages` clears and restores each image's `src` in the listed message blocks so the
     * images load again. `updateInlineImgToLocal` strips the four-character `cid:` prefix and asks
     * the bridge for a local URI, keeping the old `src` when none is given.
     */
    private static final String SCRIPT = "<script>"
            + "function unblockImages(ids){ids.forEach(function(id){var m=document.getElementById(id);"
            + "if(!m)return;m.querySelectorAll('img').forEach(function(i){var s=i.src;i.src='';i.src=s;});});}"
            + "function linkBodyFinished(){}"
            + "function updateInlineImgToLocal(){document.querySelectorAll('img[src^=\"cid:\"]').forEach(function(i){"
            + "var u=window.mail.getPendingUpdateInlineImgContentUri(i.getAttribute('src').substring(4));"
            + "if(u)i.src=u;});}"
            + "function resizePageWhenOrientationChanged(){document.body.style.width='';}"
            + "</script>";

    private final Context mContext;
    /**
     * Holds the message blocks between `startConversation` and `endConversation`.
     */
    private final StringBuilder mBuilder = new StringBuilder();

    public HtmlConversationTemplates(Context context) {
        mContext = context;
    }

    public String getMessageDomId(Message message) {
        // For example, message 42 gets the id "m42", which is what `unblockImages` looks up.
        return "m" + message.id;
    }

    public void startConversation(int viewportWidth, int sideMargin, int conversationHeaderPadding) {
        // Clears what is left from an earlier conversation.
        mBuilder.setLength(0);
        // This container div is closed by the `</div>` that `endConversation` appends after the
        // messages.
        mBuilder.append("<div id=\"conversation\" style=\"margin:0 ").append(sideMargin).append("px;padding-top:")
                .append(conversationHeaderPadding).append("px\">");
    }

    public void appendMessageHtml(ConversationMessage message, boolean isExpanded, boolean firstMessage,
            int childNum, int sideMargin) {
        // A missing or empty body gives an empty content div.
        String body = message.getBodyAsHtml();
        mBuilder.append("<div id=\"").append(getMessageDomId(message)).append("\" class=\"mail-message")
                .append(isExpanded ? " expanded" : "").append("\">")
                .append("<div class=\"mail-message-content\">").append(TextUtils.isEmpty(body) ? "" : body)
                .append("</div></div>");
    }

    /** Ends the page and returns its HTML. */
    public String endConversation(int docHeaderHeight, String docBaseUri, String conversationBaseUri,
            int viewportWidth, int webViewWidthDp, boolean enableContentReadySignal, boolean overviewMode,
            boolean applyTransforms, boolean applyDarkTheme, boolean allowHtml, boolean isDisplayOnSelf) {
        // Overview mode uses the device width; otherwise the WebView's width in dp is used, for
        // example "width=360".
        String width = overviewMode ? "device-width" : Integer.toString(webViewWidthDp);
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=").append(width)
                .append(", initial-scale=1\"><base href=\"").append(TextUtils.htmlEncode(conversationBaseUri))
                .append("\">");
        if (applyDarkTheme) {
            page.append("<style>body{background:#000;color:#e6e6e6}</style>");
        }
        page.append(SCRIPT).append("</head><body style=\"margin:0;padding-top:").append(docHeaderHeight)
                .append("px\">").append(mBuilder).append("</div>");
        if (enableContentReadySignal) {
            // The ready signal is sent only when the `mail` bridge object exists.
            page.append("<script>window.onload=function(){if(window.mail)window.mail.onContentReady();};</script>");
        }
        mBuilder.setLength(0);
        return page.append("</body></html>").toString();
    }
}
