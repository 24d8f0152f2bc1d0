/*
 * Classifies MIME types by case-insensitive prefix, checks whether any activity can view a content
 * URI of a given type, and infers a type from a file name's extension through Android's
 * MimeTypeMap.
 */
package com.android.mail.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/** MIME type helpers for attachments. */
public final class MimeType {
    private static final String GENERIC = "application/octet-stream";

    private MimeType() {
    }

    /**
     * Prefix matching lets parameters through, so "Text/Calendar; method=REQUEST" counts as a
     * calendar; a null type matches nothing.
     */
    private static boolean is(String mimeType, String... types) {
        if (mimeType == null) {
            return false;
        }
        String lower = mimeType.toLowerCase(Locale.ROOT);
        for (String type : types) {
            if (lower.startsWith(type)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInstallable(String mimeType) {
        return is(mimeType, "application/vnd.android.package-archive");
    }

    public static boolean isEmlMimeType(String mimeType) {
        return is(mimeType, "message/rfc822");
    }

    public static boolean isCalendar(String mimeType) {
        return is(mimeType, "text/calendar", "application/ics");
    }

    public static boolean isVcard(String mimeType) {
        return is(mimeType, "text/x-vcard", "text/vcard");
    }

    /** Whether some app can open content of this type (installable packages never count). */
    public static boolean isViewable(Context context, Uri contentUri, String mimeType, String extension) {
        if (TextUtils.isEmpty(mimeType) || isInstallable(mimeType)) {
            return false;
        }
        // Only the generic type is refined: "application/octet-stream" with extension "pdf" is
        // looked up as ".pdf", and inferMimeType returns the generic type when the map has no
        // match.
        String type = GENERIC.equals(mimeType) && extension != null ? inferMimeType("." + extension, mimeType) : mimeType;
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(contentUri, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // MATCH_DEFAULT_ONLY counts only activities that accept the implicit view intent.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /** The type a file name's extension stands for, else the given type, else a generic one. */
    public static String inferMimeType(String fileName, String mimeType) {
        // Spaces become underscores because getFileExtensionFromUrl yields an empty extension for
        // names with characters it does not accept; "my report.PDF" yields "PDF", looked up as
        // "pdf".
        String extension = fileName == null ? null : MimeTypeMap.getFileExtensionFromUrl(fileName.replace(' ', '_'));
        // When that finds nothing, the text after the last dot is used; a name ending in a dot
        // gives an empty extension, so no lookup happens.
        if (TextUtils.isEmpty(extension) && fileName != null && fileName.lastIndexOf('.') >= 0) {
            extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        }
        String inferred = TextUtils.isEmpty(extension) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        if (inferred != null) {
            return inferred;
        }
        return TextUtils.isEmpty(mimeType) ? GENERIC : mimeType;
    }
}
