package com.android.mail.ui;

import android.webkit.JavascriptInterface;

import com.android.baseutils.LogUtils;

/**
 * The JavaScript callback object that can receive messages from the JS in the
 * WebView representing the conversation view. Every callback here only logs its call.
 */
public class MailJsBridge {
    private static final String TAG = "MailJsBridge";

    /**
     * Protected, so subclasses can reach the controller.
     */
    protected SecureConversationViewController mCallback;

    public MailJsBridge(SecureConversationViewController controller) {
        mCallback = controller;
    }

    /**
     * Called when part of the geometry of the HTML content changes.
     *
     * @param overlayTopsString heights of each overlay that sits "above" the text content.
     * @param overlayBottomsString heights of each overlay that sits "below" the text content.
     */
    @JavascriptInterface
    public void onWebContentGeometryChange(String[] overlayTopsString, String[] overlayBottomsString) {
        // Only fixed text is logged; the array contents never reach the log.
        LogUtils.debug(TAG, "onWebContentGeometryChange-> overlayTopStrs=, overlayBottomStrs");
    }

    /**
     * Bodies of temporary views are not provided.
     * @return an empty string
     */
    @JavascriptInterface
    public String getTempMessageBodies() {
        LogUtils.debug(TAG, "getTempMessageBodies->enter, return empty string");
        // The page always receives an empty string here, never null.
        return "";
    }
    /**
     * The HTML body of a single message is not provided.
     * @param id the message id
     * @return an empty string
     */
    @JavascriptInterface
    public String getMessageBody(String id) {
        LogUtils.debug(TAG, "getMessageBody->enter, return empty string");
        // The id is not used; every id gets the same empty body.
        return "";
    }

    /**
     * The HTML sender of a single message is not provided.
     * @param id the message id
     * @return an empty string
     */
    @JavascriptInterface
    public String getMessageSender(String id) {
        // The id is not used; every id gets the same empty sender.
        LogUtils.debug(TAG, "getMessageSender->enter, return empty string");
        return "";
    }

    @JavascriptInterface
    public void onContentReady() {
        // Only logs; nothing is sent back to the page.
        LogUtils.debug(TAG, "onContentReady->enter");
    }

    @JavascriptInterface
    public void onMessageTransform(String messageId, String body) {
        // The message id and body are not read.
        LogUtils.debug(TAG, "onMessageTransform->enter");
    }

    @JavascriptInterface
    public void onInlineAttachmentsParsed(String[] keys, String[] values) {
        // The keys and values arrays are not read, so their lengths need not match.
        LogUtils.debug(TAG, "onInlineAttachmentsParsed->enter");
    }
}
