/*
 * Collects stateless static helpers used across the mail code: cancelling platform tasks, clearing
 * leftover body files, looking up accounts, reading single rows or columns through the content
 * resolver, hashing, and validating server settings. It also converts between UTC date-time
 * strings and milliseconds. parseDateTimeToCalendar accepts both the dashed and the compact form
 * through one pattern, and formatMillisToMeetingDate writes the dashed form with milliseconds. The
 * helpers share no mutable state and need no particular call order.
 */
package com.android.emailcommon.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.TempDirectory;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small helpers shared by the mail code. */
public class Utility {
    private static final String TAG = "Utility";
    /** "2010-02-04T20:30:00.000Z" (Exchange) or "20100204T203000Z" (iCalendar), in UTC. */
    private static final Pattern DATE_TIME_PATTERN = Pattern.compile(
            "(\\d{4})-?(\\d{2})-?(\\d{2})T(\\d{2}):?(\\d{2}):?(\\d{2})(?:\\.\\d+)?Z?");
    private static final String PETAL_MAIL_SUFFIX = "@petalmail.com";

    /** Cancels a task that is still pending or running, interrupting it. */
    public static void cancelTaskInterrupt(AsyncTask<?, ?, ?> task) {
        // A task that has already FINISHED is left alone and a null task is ignored, while a
        // PENDING task is cancelled before it ever runs.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    /** Removes body files left in the temp directory by earlier downloads. */
    public static void deleteRedundantCacheBodyTmp() {
        File dir = TempDirectory.getTempDirectory();
        // listFiles returns null when the directory cannot be read, and the check below treats
        // that like a missing directory. Only names starting with "body" are taken.
        File[] files = dir == null ? null : dir.listFiles((d, name) -> name.startsWith("body"));
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!f.delete()) {
                LogUtils.warn(TAG, "could not delete " + f.getName());
            }
        }
    }

    /**
     * The saved account with this address, or null. With ignoreCase the address matches in any
     * case.
     */
    public static Account findExistingAccount(Context context, String address, boolean ignoreCase) {
        if (context == null || TextUtils.isEmpty(address)) {
            return null;
        }
        Account account = Account.restoreAccountWithAddress(context, address);
        if (account == null && ignoreCase) {
            account = Account.restoreAccountWithAddress(context, address.toLowerCase(Locale.ENGLISH));
        }
        return account;
    }

    public static String generateMessageId() {
        return MimeMessage.generateMessageId();
    }

    /** The display name of a content uri, else its last path segment. */
    public static String getContentFileName(Context context, Uri uri) {
        String name = null;
        try (Cursor c = context.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
            }
        } catch (RuntimeException e) {
            LogUtils.warn(TAG, "getContentFileName: " + e.getMessage());
        }
        if (TextUtils.isEmpty(name)) {
            // The last path segment may itself be null, and in that case null is returned.
            name = uri.getLastPathSegment();
        }
        return name;
    }

    /** Column column of the first row of the query, or defaultValue when there is none. */
    public static Long getFirstRowLong(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int column,
            Long defaultValue) {
        try (Cursor c = context.getContentResolver().query(uri, projection, selection,
                selectionArgs, sortOrder)) {
            if (c != null && c.moveToFirst()) {
                // The cursor value is boxed into a Long, so a default of null lets callers tell
                // "no row" apart from a stored 0.
                return c.getLong(column);
            }
        }
        return defaultValue;
    }

    public static Long getFirstRowLong(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int column) {
        return getFirstRowLong(context, uri, projection, selection, selectionArgs, sortOrder,
                column, null);
    }

    /** The given columns of row id of the table, or null when the row does not exist. */
    public static String[] getRowColumns(Context context, Uri contentUri, long id,
            String... columns) {
        try (Cursor c = context.getContentResolver().query(
                android.content.ContentUris.withAppendedId(contentUri, id), columns, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Values are read by position, so the array follows the order of the columns
                // argument.
                values[i] = c.getString(i);
            }
            return values;
        }
    }

    /** A short decimal hash of value (SHA-1 folded to 31 bits). */
    public static String getSmallHash(String value) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
            // The low four bits of the last digest byte pick an offset from 0 to 15, so the four
            // bytes read always stay within the 20-byte digest.
            int offset = sha1[19] & 0xf;
            // Masking the first byte with 0x7f clears the sign bit, so the hash lies between 0 and
            // 2147483647 and prints without a minus sign.
            int hash = ((sha1[offset] & 0x7f) << 24) | ((sha1[offset + 1] & 0xff) << 16)
                    | ((sha1[offset + 2] & 0xff) << 8) | (sha1[offset + 3] & 0xff);
            return Integer.toString(hash);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** Whether any attachment of the message has no local data yet. */
    public static boolean hasUnloadedAttachments(Context context, long messageId) {
        EmailContent.Attachment[] atts =
                EmailContent.Attachment.restoreAttachmentsWithMessageId(context, messageId);
        if (atts == null) {
            return false;
        }
        for (EmailContent.Attachment att : atts) {
            // An attachment counts as loaded when either its content uri or its cached file uri is
            // set.
            if (TextUtils.isEmpty(att.getContentUri()) && TextUtils.isEmpty(att.getCachedFileUri())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetworkInfoAccessable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether the address (or bare suffix) belongs to the hosted mail service. */
    public static boolean isPetalMailAddress(String address) {
        return address != null
                && address.trim().toLowerCase(Locale.ENGLISH).endsWith(PETAL_MAIL_SUFFIX);
    }

    public static boolean isPortFieldValid(TextView view) {
        CharSequence chars = view.getText();
        if (TextUtils.isEmpty(chars)) {
            return false;
        }
        try {
            int port = Integer.parseInt(chars.toString());
            // Integer.parseInt also accepts a leading sign, so "+993" passes, while "0", "65536"
            // and "abc" fail.
            return port > 0 && port <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isServerNameValid(TextView view) {
        String name = view.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        try {
            // The seven-argument URI constructor parses the built string with a server authority,
            // so a name with spaces or other illegal host characters throws. The scheme is there
            // only to make the string a complete URI.
            new URI("http", null, name, -1, null, null, null);
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /** Reads an Exchange or iCalendar UTC date-time. */
    public static GregorianCalendar parseDateTimeToCalendar(String date) throws ParseException {
        Matcher m = date == null ? null : DATE_TIME_PATTERN.matcher(date.trim());
        if (m == null || !m.matches()) {
            // A null date takes the same path as text the pattern rejects.
            throw new ParseException("Unknown date format: " + date, 0);
        }
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear zeroes every field, including the milliseconds that the pattern skips, so
        // "2010-02-04T20:30:00.000Z" and "20100204T203000Z" give the same instant.
        cal.clear();
        // Calendar months count from 0, so "02" becomes 1 for February. A missing Z is still read
        // as UTC.
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        return cal;
    }

    public static long parseEmailDateTimeToMillis(String date) throws ParseException {
        return parseDateTimeToCalendar(date).getTimeInMillis();
    }

    /** The meeting-info form of a time: "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC. */
    public static String formatMillisToMeetingDate(long millis) {
        // A new SimpleDateFormat is made on each call because the class is not thread-safe. For
        // example, 0 formats as "1970-01-01T00:00:00.000Z".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
