/*
 * Builds one HTML page for printing a conversation in a single reused StringBuilder. Calls go in
 * order: startPrintConversation, then appendMessage once per message, then endPrintConversation to
 * get the text.
 */
package com.android.mail.print;

import android.content.Context;
import android.text.TextUtils;

/** Builds the HTML of a printed conversation: its subject, then each message's header and body. */
public class HtmlPrintTemplates {
    private final StringBuilder mBuilder = new StringBuilder();

    public HtmlPrintTemplates(Context context) {
    }

    public void startPrintConversation(String subject, int numMessages) {
        // Clearing here lets one instance print several conversations in turn.
        mBuilder.setLength(0);
        // The subject is HTML-escaped for both the title and the heading; a null subject becomes
        // empty.
        mBuilder.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(TextUtils.htmlEncode(subject == null ? "" : subject)).append("</title></head><body>")
                .append("<h2>").append(TextUtils.htmlEncode(subject == null ? "" : subject)).append("</h2>");
    }

    /** Appends one message; the strings are HTML already. */
    public void appendMessage(String senderName, String senderAddress, String date, String recipients,
            String body, String attachments) {
        // Only the sender's address is wrapped in escaped angle brackets; the strings are appended
        // as given, and a null body becomes empty.
        mBuilder.append("<hr><div><b>").append(senderName).append("</b> &lt;").append(senderAddress)
                .append("&gt;</div><div>").append(date).append("</div>").append(recipients)
                .append("<div>").append(body == null ? "" : body).append("</div>").append(attachments);
    }

    public String endPrintConversation() {
        // Appends the closing tags, so call it once per startPrintConversation.
        return mBuilder.append("</body></html>").toString();
    }
}
