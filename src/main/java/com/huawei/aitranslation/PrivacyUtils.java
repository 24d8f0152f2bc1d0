package com.huawei.aitranslation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;

/**
 * Helpers for the privacy statements of the translation feature: the statements are HTML files
 * in assets/html/&lt;language&gt;[-r&lt;country&gt;]/, and the notices link to them.
 */
public final class PrivacyUtils {
    private static final String TAG = "PrivacyUtils";
    private static final String LINK_START = "<a>";
    private static final String LINK_END = "</a>";
    private static final String DEFAULT_FOLDER = "en";

    private PrivacyUtils() {
    }

    /**
     * Makes the part of content between &lt;a&gt; and &lt;/a&gt; a link that runs action, and shows
     * the result in textView.
     *
     * @return the text shown, or empty when content has no such part
     */
    public static Optional<SpannableString> setClickableSpanForTextView(Context context, TextView textView,
            String content, NoUnderlineSpan.HyperlinkToActivity action) {
        final int start = content.indexOf(LINK_START);
        final int end = content.indexOf(LINK_END, start + 1);
        if (start < 0 || end < 0) {
            return Optional.empty();
        }
        final String text = content.substring(0, start) + content.substring(start + LINK_START.length(), end)
                + content.substring(end + LINK_END.length());
        final SpannableString span = new SpannableString(text);
        span.setSpan(new NoUnderlineSpan(context, action), start, end - LINK_START.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(span);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return Optional.of(span);
    }

    /** Shows each keyWord of the text in bold. */
    public static void setKeyWordsBold(Context context, String keyWord, String content, SpannableString span) {
        final String text = span.toString();
        for (int i = text.indexOf(keyWord); i >= 0 && !keyWord.isEmpty(); i = text.indexOf(keyWord, i + 1)) {
            span.setSpan(new StyleSpan(Typeface.BOLD), i, i + keyWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** The assets/html folder holding fileName in the user's language, "en" if none does. */
    public static String getFolderName(Context context, String fileName) {
        final Locale locale = Locale.getDefault();
        final String[] candidates = {locale.getLanguage() + "-r" + locale.getCountry(), locale.getLanguage()};
        for (String folder : candidates) {
            try (InputStream ignored = context.getAssets().open("html/" + folder + "/" + fileName)) {
                return folder;
            } catch (IOException e) {
                LogUtils.debug(TAG, "getFolderName->no " + folder);
            }
        }
        return DEFAULT_FOLDER;
    }

    /** The text of an HTML file in assets, or "" if it cannot be read. */
    public static String getStringFromHtmlFile(Context context, String assetPath, boolean isOobe) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.warn(TAG, "getStringFromHtmlFile->cannot read " + assetPath);
            return "";
        }
    }

    /** Replaces the links of a statement with ones drawn like the app's other links. */
    public static CharSequence resetSpannedHtml(Context context, Spanned html) {
        final SpannableStringBuilder builder = new SpannableStringBuilder(html);
        for (URLSpan urlSpan : builder.getSpans(0, builder.length(), URLSpan.class)) {
            final int start = builder.getSpanStart(urlSpan);
            final int end = builder.getSpanEnd(urlSpan);
            final String url = urlSpan.getURL();
            builder.removeSpan(urlSpan);
            builder.setSpan(new NoUnderlineSpan(context, () -> Utils.safeStartActivity(context,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)))), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
