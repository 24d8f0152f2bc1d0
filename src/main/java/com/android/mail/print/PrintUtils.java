/*
 * Renders one email message as a standalone HTML page and sends it to the Android print framework.
 * printMessage builds the page through buildMessageHtml, which uses HtmlPrintTemplates to add the
 * sender, date, recipient block, message body and attachment table. printHtml then loads that page
 * into an offscreen WebView and passes the WebView's print adapter to PrintManager. Address
 * strings from the message are resolved to Address objects through the given map, and the class
 * keeps no state between calls.
 */
package com.android.mail.print;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.baseutils.LogUtils;
import com.android.mail.FormattedDateBuilder;
import com.android.mail.providers.Address;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.Message;
import com.android.mail.ui.SecureConversationViewController;
import com.android.mail.utils.AttachmentUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.ui.HwViewMailJsBridge;

import java.util.List;
import java.util.Map;

public class PrintUtils {
    /**
     * The page is built completely before printHtml loads it into the WebView. The base URL given
     * here is what relative references in the body resolve against.
     */
    public static void printMessage(Context context, Message message, String subject, Map<String, Address> map, String baseUrl, List<Attachment> list, SecureConversationViewController secureConversationViewController) {
        printHtml(context, buildMessageHtml(context, message, subject, map, list), baseUrl, subject, secureConversationViewController);
    }

    /**
     * Names the print job. An empty or null subject falls back to the app name; otherwise the
     * subject is placed into the formatted job-name resource.
     */
    private static String buildPrintJobName(Context context, String subject) {
        if (TextUtils.isEmpty(subject)) {
            return context.getString(R.string.app_name);
        }
        return context.getString(R.string.print_job_name, subject);
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private static void printHtml(Context context, String html, String baseUrl, String subject, SecureConversationViewController secureConversationViewController) {
        // The WebView is created only to render and print this page and is never attached to a
        // layout. The bridge object is registered under the JavaScript name "mail".
        WebView webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        webView.addJavascriptInterface(new HwViewMailJsBridge(secureConversationViewController), "mail");
        settings.setBlockNetworkImage(false);
        settings.setJavaScriptEnabled(false);
        // The text/html MIME type and utf-8 encoding describe the in-memory string, so the page is
        // not fetched from baseUrl.
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
        String buildPrintJobName = buildPrintJobName(context, subject);
        PrintManager printManager = (PrintManager) context.getSystemService("print");
        PrintDocumentAdapter createPrintDocumentAdapter;
        // On L and later, the adapter overload that takes the job name is used; older releases get
        // the no-argument overload.
        if (HwUtils.isRunningLOrLater()) {
            createPrintDocumentAdapter = webView.createPrintDocumentAdapter(buildPrintJobName);
        } else {
            createPrintDocumentAdapter = webView.createPrintDocumentAdapter();
        }
        // If no adapter is returned, nothing is printed and nothing is logged.
        if (createPrintDocumentAdapter != null) {
            LogUtils.info("PrintUtils", "start print message");
            try {
                // Default PrintAttributes leave media size, margins and color for the print dialog
                // to decide. An IllegalArgumentException from print is logged and swallowed, so
                // the caller gets no error.
                printManager.print(buildPrintJobName, createPrintDocumentAdapter, new PrintAttributes.Builder().build());
            } catch (IllegalArgumentException e) {
                LogUtils.error("PrintUtils", "cannot print message with illegal data");
            }
        }
    }

    /**
     * Calls the template in order: start the conversation with the subject, append exactly one
     * message, then endPrintConversation returns the finished HTML.
     */
    private static String buildMessageHtml(Context context, Message message, String subject, Map<String, Address> map, List<Attachment> list) {
        HtmlPrintTemplates htmlPrintTemplates = new HtmlPrintTemplates(context);
        FormattedDateBuilder formattedDateBuilder = new FormattedDateBuilder(context);
        htmlPrintTemplates.startPrintConversation(subject, 1);
        appendSingleMessageHtml(context, message, map, htmlPrintTemplates, formattedDateBuilder, list);
        return htmlPrintTemplates.endPrintConversation();
    }

    private static void appendSingleMessageHtml(Context context, Message message, Map<String, Address> map, HtmlPrintTemplates htmlPrintTemplates, FormattedDateBuilder formattedDateBuilder, List<Attachment> list) {
        String senderName;
        String senderAddress;
        // An unresolved sender gives empty name and address strings, so the header is still
        // rendered. A null name stays null after escapeHtml.
        Address address = Utils.getAddress(map, message.getFrom());
        if (address == null) {
            senderAddress = "";
            senderName = senderAddress;
        } else {
            String name = address.getName();
            String emailAddress = address.getAddress();
            // A name identical to the address is not shown twice
            if (name == null || !name.equals(emailAddress)) {
                senderName = escapeHtml(name);
            } else {
                senderName = "";
            }
            senderAddress = escapeHtml(emailAddress);
        }
        long dateReceivedMs = message.dateReceivedMs;
        Resources resources = context.getResources();
        // Header fields are HTML-escaped above, while the body from getBodyAsHtml is passed on as
        // HTML without escaping.
        htmlPrintTemplates.appendMessage(senderName, senderAddress, (String) formattedDateBuilder.formatLongDateTime(dateReceivedMs), renderRecipients(resources, map, message), message.getBodyAsHtml(), renderAttachments(context, resources, list));
    }

    /**
     * Produces up to three divs, in To, Cc, Bcc order. A list with no addresses yields null from
     * renderEmailList and is skipped. For example, two To recipients and no Cc or Bcc give a
     * single div: the To heading, a space, then both names joined.
     */
    private static String renderRecipients(Resources resources, Map<String, Address> map, Message message) {
        StringBuilder stringBuilder = new StringBuilder();
        buildEmailDiv(resources, stringBuilder, renderEmailList(resources, message.getToAddresses(), map), "<div>", "</div>", R.string.to_heading_no_space);
        buildEmailDiv(resources, stringBuilder, renderEmailList(resources, message.getCcAddresses(), map), "<div>", "</div>", R.string.cc_heading);
        buildEmailDiv(resources, stringBuilder, renderEmailList(resources, message.getBccAddresses(), map), "<div>", "</div>", R.string.bcc_heading);
        return stringBuilder.toString();
    }

    /**
     * Appends nothing when emails is null, so empty recipient groups leave no heading behind.
     */
    private static void buildEmailDiv(Resources resources, StringBuilder stringBuilder, String emails, String prefix, String suffix, int headingResId) {
        if (emails != null) {
            stringBuilder.append(prefix);
            stringBuilder.append(resources.getString(headingResId));
            stringBuilder.append(' ');
            stringBuilder.append(emails);
            stringBuilder.append(suffix);
        }
    }

    /**
     * Returns null for a null or empty array so callers can drop the whole group. Each address is
     * looked up in the map, and the results are joined with the localized enumeration separator.
     */
    private static String renderEmailList(Resources resources, String[] addresses, Map<String, Address> map) {
        if (!(addresses == null || addresses.length == 0)) {
            String[] displayNames = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                Address address = Utils.getAddress(map, addresses[i]);
                if (address != null) {
                    String name = address.getName();
                    String address2 = escapeHtml(address.getAddress());
                    // Without a name only the escaped address is shown. Otherwise both escaped
                    // parts are placed into the display-format resource.
                    if (TextUtils.isEmpty(name)) {
                        displayNames[i] = address2;
                    } else {
                        displayNames[i] = resources.getString(R.string.address_print_display_format, new Object[]{escapeHtml(name), address2});
                    }
                }
            }
            return TextUtils.join(resources.getString(R.string.enumeration_comma), displayNames);
        }
        return null;
    }

    /**
     * Passes null through unchanged. Otherwise TextUtils.htmlEncode escapes characters such as <,
     * >, & and quotes so that names cannot inject markup into the page.
     */
    private static String escapeHtml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * A null or empty list yields an empty string, so the template gets no separator or table.
     */
    private static String renderAttachments(Context context, Resources resources, List<Attachment> list) {
        if (list == null || list.size() == 0) {
            return "";
        }
        int i;
        int size = list.size();
        StringBuilder stringBuilder = new StringBuilder("<br clear=all><div style=\"width:50%;border-top:2px #AAAAAA solid\"></div><table class=att cellspacing=0 cellpadding=5 border=0>");
        // The count row appears only for two or more attachments. Three attachments give a bold
        // row with the plural resource for 3, while a single attachment shows just its own row.
        if (size > 1) {
            stringBuilder.append("<tr><td colspan=2><b style=\"padding-left:3\">");
            stringBuilder.append(resources.getQuantityString(R.plurals.num_attachments, size, Integer.valueOf(size)));
            stringBuilder.append("</b></td></tr>");
        }
        for (i = 0; i < size; i++) {
            Attachment attachment = list.get(i);
            stringBuilder.append("<tr><td><table cellspacing=\"0\" cellpadding=\"0\"><tr>");
            stringBuilder.append("<td><img width=\"16\" height=\"16\" src=\"file:///android_asset/images/");
            // Each row shows a type icon from the app's assets, the escaped file name, and the
            // size made human-readable by AttachmentUtils.
            stringBuilder.append(getIconFilename(attachment.getContentType()));
            stringBuilder.append("\"></td><td width=\"7\"></td><td><b>");
            stringBuilder.append(escapeHtml(attachment.getName()));
            stringBuilder.append("</b><br>");
            stringBuilder.append(AttachmentUtils.convertToHumanReadableSize(context, attachment.size));
            stringBuilder.append("</td></tr></table></td></tr>");
        }
        stringBuilder.append("</table>");
        return stringBuilder.toString();
    }

    /**
     * Maps a MIME type to an icon file by testing prefixes, suffixes or exact values in a fixed
     * order, so the first match wins. For example, "image/png" matches the image/ prefix and
     * returns the picture icon, "application/zip" ends with zip and returns the archive icon, and
     * a type that matches no rule returns the default icon.
     */
    private static String getIconFilename(String contentType) {
        if (contentType.startsWith("application/msword") || contentType.startsWith("application/vnd.oasis.opendocument.text") || contentType.equals("application/rtf") || contentType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
            return "ic_attach_word.png";
        }
        if (contentType.startsWith("image/")) {
            return "ic_attach_pic.png";
        }
        if (contentType.endsWith("amr")) {
            return "ic_attach_voice.png";
        }
        if (contentType.endsWith("chm")) {
            return "ic_attach_chm.png";
        }
        // Checked before the text/html and other rules below, so any type ending in txt or xml,
        // such as "application/xml", gets the document icon.
        if (contentType.endsWith("txt") || contentType.endsWith("xml")) {
            return "ic_attach_file_document.png";
        }
        if (contentType.endsWith("log")) {
            return "ic_attach_log.png";
        }
        if (contentType.startsWith("text/html")) {
            return "ic_attach_html.png";
        }
        if (contentType.startsWith("application/pdf")) {
            return "ic_attach_pdf.png";
        }
        if (contentType.endsWith("powerpoint") || contentType.equals("application/vnd.oasis.opendocument.presentation") || contentType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
            return "ic_attach_ppt.png";
        }
        if (contentType.startsWith("audio/") || contentType.startsWith("music/")) {
            return "ic_attach_music.png";
        }
        // The suffix tests run in the order shown, and any one of them returning true selects the
        // spreadsheet icon.
        if (contentType.endsWith("xlsb") || contentType.endsWith("xlsm") || contentType.endsWith("xls") || contentType.endsWith("xlsx")) {
            return "ic_attach_xls.png";
        }
        if (contentType.endsWith("zip") || contentType.endsWith("/x-compress") || contentType.endsWith("/x-compressed")) {
            return "ic_attach_rar.png";
        }
        if (contentType.startsWith("video/")) {
            return "ic_attach_video.png";
        }
        if (contentType.endsWith("apk")) {
            return "ic_attach_app.png";
        }
        return "ic_attach_default.png";
    }
}
