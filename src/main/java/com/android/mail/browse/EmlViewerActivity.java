package com.android.mail.browse;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.mail.utils.HtmlSanitizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** Shows a message saved as an .eml file (the intent's data): its header lines and body. */
public class EmlViewerActivity extends Activity {
    private static final String TAG = "EmlViewerActivity";
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(false);
        setContentView(mWebView);
        Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return render(uri);
            }

            @Override
            protected void onPostExecute(String html) {
                if (html == null) {
                    finish();
                } else {
                    mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String render(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            MimeMessage message = new MimeMessage(in);
            StringBuilder html = new StringBuilder("<html><body>");
            line(html, message.getSubject(), true);
            line(html, Address.toFriendly(message.getFrom()), false);
            line(html, Address.toFriendly(message.getRecipients(Message.RecipientType.TO)), false);
            line(html, message.getSentDate() == null ? null : message.getSentDate().toString(), false);
            html.append("<hr>");
            ArrayList<Part> viewables = new ArrayList<>();
            MimeUtility.collectParts(message, viewables, new ArrayList<>());
            for (Part part : viewables) {
                String text = MimeUtility.getTextFromPart(part);
                if (text == null) {
                    continue;
                }
                html.append(part.getMimeType().toLowerCase().contains("html") ? HtmlSanitizer.sanitizeHtml(text)
                        : "<pre style=\"white-space:pre-wrap\">" + TextUtils.htmlEncode(text) + "</pre>");
            }
            return html.append("</body></html>").toString();
        } catch (IOException | MessagingException | RuntimeException e) {
            LogUtils.warn(TAG, "cannot read message: " + e.getClass().getSimpleName());
            return null;
        }
    }

    private static void line(StringBuilder html, String text, boolean bold) {
        if (!TextUtils.isEmpty(text)) {
            html.append(bold ? "<div><b>" : "<div>").append(TextUtils.htmlEncode(text))
                    .append(bold ? "</b></div>" : "</div>");
        }
    }
}
