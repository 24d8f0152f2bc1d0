/*
 * Builds content URIs for aggregated message threads under EmailContent.CONTENT_URI plus
 * "/uiaggregation", queries the members of one thread, and notifies observers of that base URI. It
 * also parses text: getAggregationSubject keeps what follows the last colon of a subject, and the
 * references helpers split a references header into message ids, taking the first as the thread
 * root.
 */
package com.huawei.emailcommon.utility;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;

public class AggregationHelper {
    private static final String LOG_TAG = "AggregationHelper";

    public static final Uri AGGREGATION_BASE_URI = Uri.parse(EmailContent.CONTENT_URI + "/uiaggregation");

    /**
     * The path id comes from HwUtils.parseLong with 0L as default. Any exception, security or
     * other, is logged by class name only and yields null, so callers must handle a null cursor.
     */
    public static Cursor queryAggregationMember(ContentResolver cr,  String[] projection, String messageId,
            String[] selectionArgs) {
        try {
            Uri mAggregationMemberUri = ContentUris.withAppendedId(AGGREGATION_BASE_URI, HwUtils.parseLong(messageId, 0L));
            return cr.query(mAggregationMemberUri, projection, null, selectionArgs, null);
        } catch (SecurityException e) {
            LogUtils.error(LOG_TAG, "queryAggregationMember()-->SecurityException: ", e.getClass()
                    .getName());
        } catch (Exception e) {
            LogUtils.error(LOG_TAG, "queryAggregationMember()-->Exception: ", e.getClass().getName());
        }
        return null;
    }

    /**
     * Appends id 0 and the sequence as a query parameter. Example: sequence 7 gives the base URI
     * followed by /0?seq=7.
     */
    public static Uri constructAggregationOpUri(int sequence) {
        return ContentUris.withAppendedId(AGGREGATION_BASE_URI, 0).buildUpon()
                .appendQueryParameter("seq", Integer.toString(sequence)).build();
    }

    /**
     * Gets the SubString after the last special char(in the subject of the message).
     *
     * @param subject The origin subject maybe with some thread description prefix, such as
     *   received from:
     * @return The string after ":".
     */
    public static String getAggregationSubject(String subject) {
        String result = null;

        if (TextUtils.isEmpty(subject)) {
            LogUtils.debug(LOG_TAG, "getAggregationSubject->isEmpty(subject)");
            return result;
        }

        // Splits on an ASCII or full-width colon with any surrounding whitespace and keeps the
        // last piece. Example: "Re: Fwd: Hello" gives "Hello"; a subject made only of colons and
        // spaces splits into no pieces and yields null.
        final String MAYBE_DISPLAY = "\\s*[:：]\\s*";
        String[] subjectSections = subject.split(MAYBE_DISPLAY);

        if (subjectSections.length == 0) {
            LogUtils.debug(LOG_TAG, "getAggregationSubject->subject only contains ': ' ");
        } else {
            String resultSection = subjectSections[subjectSections.length - 1];
            // A lone closing bracket as the last piece, as in "Note (ref: )", means the colon sat
            // inside brackets, so the whole subject is returned unchanged.
            if (resultSection.equalsIgnoreCase(")") || resultSection.equalsIgnoreCase("）")) {
                LogUtils.warn(LOG_TAG, "getAggregationSubject --> " + "only contain the Chinese or English Right bracket");
                return subject;
            } else {
                result = subjectSections[subjectSections.length - 1];
            }
        }
        return result;
    }

    public static void notifyAggregationRelatedList(Context context) {
        if (context == null) {
            LogUtils.warn(LOG_TAG, "notifyAggregationRelatedList->context is null and return");
            return;
        }

        context.getContentResolver().notifyChange(AGGREGATION_BASE_URI, null);
    }

    public static Uri getAggregationBaseUri() {
        return AGGREGATION_BASE_URI;
    }

    public static String getRootFromReferences(String references) {
        String[] memberIds;
        String rootId = null;

        if (!TextUtils.isEmpty(references)) {
            memberIds = getMembersFromReferences(references);
            // only separators in the references give no members
            if (memberIds.length > 0) {
                rootId = memberIds[0];
            }
        }

        return rootId;
    }

    public static String[] getMembersFromReferences(String references) {
        String[] memberIds = {};
        if (TextUtils.isEmpty(references)) {
            return memberIds;
        } else {
            // Each single whitespace character or comma separates ids; two in a row leave an empty
            // id between them, and String.split drops trailing empties. Example: "<a> <b>,<c>"
            // gives three ids.
            final String MAYBE_NEWLINE = "(\\s|,)";
            memberIds = references.split(MAYBE_NEWLINE);
        }

        return memberIds;
    }
}
