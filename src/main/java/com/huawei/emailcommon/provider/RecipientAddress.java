/*
 * Reads and trims the recipient address table of a content provider under CONTENT_URI. The class
 * defines the URIs and projections, counts the rows, finds the oldest and the n-th most recent
 * lastUseTimestamp, and deletes rows through dedicated cleanup URIs. Each query or delete catches
 * its exceptions and reports failure as -1 instead of throwing, and parseLong turns a missing or
 * non-numeric value into -1 as well. clearSomeAddressesOverTimestamp relies on
 * getTimestampByPosition to find where the range of recent rows it keeps ends.
 */
package com.huawei.emailcommon.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;

import java.util.Arrays;

/**
 * RecipientAddress provides constants for the uris and columns for search the
 * Recipient Address provider.
 */
public class RecipientAddress {

    /**
     * Base URI; every other URI below is this value plus '/' and a path segment.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.android.email.address_provider");

    /**
     * This projection is used to get the count of recipient address.
     */
    static final String[] COUNT_PROJECTION = {
        "count(*)"
    };

    static final String[] ID_PROJECTION = {
        "_id"
    };

    /**
     * Used only by getTimestampByPosition, and it has no public getter.
     */
    static final String[] TIMESTAMP_PROJECTION = {
        "lastUseTimestamp"
    };

    /**
     * Returns a fresh copy, so a caller that changes the array cannot alter COUNT_PROJECTION,
     * which getCount passes to its query.
     */
    public static synchronized String[] getCountProjection() {
        return Arrays.copyOf(COUNT_PROJECTION, COUNT_PROJECTION.length);
    }

    public static synchronized String[] getIdProjection() {
        return Arrays.copyOf(ID_PROJECTION, ID_PROJECTION.length);
    }


    /**
     * Constants for the recipient address table in the provider.
     */
    public interface RecipientAddressColumns {
        public static final String LAST_USE_TIMESTAME = "lastUseTimestamp";
    }

    public static final Uri RCIPIENT_ADDRESS_CONTENT_URI = Uri.parse(CONTENT_URI + "/" +
            "recipient_address"); // RCIPIENT_ADDRESS_CONTENT_URI

    public static final Uri INSERT_OR_UPDATE_CONTENT_URI = Uri.parse(CONTENT_URI + "/" +
            "inserted_or_updated_address"); // INSERT_OR_UPDATE_CONTENT_URI

    public static final Uri UPDATE_ADDRESS_WITH_OFFICE_CONTENT_URI = Uri.parse(CONTENT_URI + "/" +
            "update_recipient_address_with_office");// UPDATE_ADDRESS_WITH_OFFICE_CONTENT_URI

    public static final Uri INSERT_ADDRESS_WITH_OFFICE_CONTENT_URI = Uri.parse(CONTENT_URI + "/" +
            "insert_recipient_address_with_office"); // INSERT_ADDRESS_WITH_OFFICE_CONTENT_URI

    public static final Uri ADDRESS_CLEAN_BY_TIMAPSTAMP_CONTENT_URI = Uri.parse(CONTENT_URI + "/" +
            "recipient_address_clean_by_timestamp"); // ADDRESS_CLEAN_BY_TIMAPSTAMP_CONTENT_URI

    public static final Uri ADDRESS_CLEAN_BY_COUNT_CONTENT_URI = Uri.parse(CONTENT_URI + "/"
            + "recipient_address_clean_by_count");// ADDRESS_CLEAN_BY_COUNT_CONTENT_URI

    public static final Uri ADDRESS_CLEAN_ALL_CONTENT_URI = Uri.parse(CONTENT_URI + "/"
            + "all");// ADDRESS_CLEAN_ALL_CONTENT_URI

    /**
     * Returns the single value of a count(*) query, or -1 when the cursor is null or the query
     * throws; the time taken is logged either way.
     */
    public static int getCount(Context context) {

        long startTime = System.currentTimeMillis();
        int size = -1;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    RCIPIENT_ADDRESS_CONTENT_URI, COUNT_PROJECTION,
                    null, null, null);
            if (null != cursor) {
                cursor.moveToFirst();
                size = cursor.getInt(0);
            }
        } catch (SQLException e) {
            LogUtils.warn("RecipientAddress", "getCount->e:" + e.getMessage(), e);
        } catch (Exception e) {
            LogUtils.warn("RecipientAddress", "getCount Unknown exception");
        }
        finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        long consuming = System.currentTimeMillis() - startTime;
        LogUtils.debug("RecipientAddress", "getCount->consuming:" + consuming + "->-startupperformance-");

        return size;
    }

    /**
     * get the oldest last use timestamp.
     * @param context context
     * @return the oldest timestamp, or -1 if it cannot be read
     */
    public static long getOldestTimestamp(Context context) {
        // A null context returns -1 before any query is made.
        if (context == null) {
            LogUtils.warn("RecipientAddress", "getOldestTimestamp->context is null");
            return -1L;
        }

        String timestamp = "";
        Cursor cursor = null;
        try {
            // The projection asks for min(lastUseTimestamp), so the one result column holds the
            // oldest value; if that value is null, empty or not a number, parseLong returns -1.
            cursor = context.getContentResolver().query(
                    RCIPIENT_ADDRESS_CONTENT_URI, new String[] { "min(" + RecipientAddressColumns.LAST_USE_TIMESTAME + ")" },
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                timestamp = cursor.getString(0);
            }
            // The finally block still closes the cursor after this return.
            return parseLong(timestamp);
        } catch (SQLException e) {
            LogUtils.warn("RecipientAddress", "getCount->e:" + e.getMessage(), e);
        } catch (Exception e) {
            LogUtils.warn("RecipientAddress", "getCount Unknown exception");
        }
        finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return -1L;
    }

    /**
     * get the lastuse timestamp by descending order of position.
     * @param context
     *      context
     * @param position
     *      start from 0
     * @return you can get the timestamp as the position you need.
     *          the "-1" mean get it failed
     */
    private static long getTimestampByPosition(Context context, int position) {
        // timestamp stays empty unless the requested row exists, so a position at or past the row
        // count yields -1. Rows are sorted newest first: position 0 is the most recently used
        // address.
        String timestamp = "";
        Cursor cursor = null;
        try {
            // A null context throws here inside the try and is caught, so the method returns -1.
            cursor = context.getContentResolver().query(
                    RCIPIENT_ADDRESS_CONTENT_URI, TIMESTAMP_PROJECTION,
                    null, null, RecipientAddressColumns.LAST_USE_TIMESTAME + " desc ");
            if (cursor != null && (position) < cursor.getCount()) {
                cursor.moveToPosition(position);
                timestamp = cursor.getString(0);
            }

            return parseLong(timestamp);
        } catch (SQLException e) {
            LogUtils.warn("RecipientAddress", "getCount->e:" + e.getMessage(), e);
        } catch (Exception e) {
            LogUtils.warn("RecipientAddress", "getCount Unknown exception");
        }
        finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return -1L;
    }

    /**
     * in case of parse error
     *
     * @param number
     *            number
     * @return number
     */
    private static long parseLong(String number) {
        // Null or empty text returns -1 before parsing, and a NumberFormatException leaves the -1
        // default in place.
        if (TextUtils.isEmpty(number)) {
            return -1L;
        }
        long value = -1;
        try {
            value = Long.parseLong(number);
        } catch (NumberFormatException e) {
        }

        return value;
    }

    /**
     * delete some address data with timestamp
     * @param context
     *      context
     * @param timestamp
     *      start timestamp you do not care
     * @return  how much data is delete
     */
    public static int clearSomeAddressesOverTimestamp(Context context, long timestamp) {
        // endTimestamp is the lastUseTimestamp at position 1500 in newest-first order, which is
        // the 1501st most recent row. With 1500 rows or fewer it is -1, so any timestamp of -1 or
        // more returns -1 without deleting anything.
        long endTimestamp = getTimestampByPosition(context, 1500);
        if (timestamp >= endTimestamp) {
            return -1;
        }

        int count = -1;
        try {
            LogUtils.debug("RecipientAddress", "clearSomeAddressesOverTimestamp->delete");
            // Deletes rows whose lastUseTimestamp lies between timestamp and endTimestamp, both
            // ends included. Example: with 2000 rows of distinct times and timestamp 0, positions
            // 1500 to 1999 are removed, which are the 500 oldest. Rows at earlier positions that
            // tie with endTimestamp are removed too.
            String where = RecipientAddressColumns.LAST_USE_TIMESTAME + ">= ?"+" AND "+ RecipientAddressColumns.LAST_USE_TIMESTAME + " <= ?" ;
            count = context.getContentResolver().delete(
                    ADDRESS_CLEAN_BY_TIMAPSTAMP_CONTENT_URI, where,
                    new String[] {String.valueOf(timestamp), String.valueOf(endTimestamp)});
        } catch (SQLException e) {
            LogUtils.warn("RecipientAddress", "getCount->e:" + e.getMessage(), e);
        } catch (Exception e) {
            LogUtils.warn("RecipientAddress", "getCount Unknown exception");
        }

        // Returns the provider's deleted-row count, or -1 if the delete throws.
        return count;
    }

    /**
     * clear the address data.
     * @param context
     *      context
     * @return how much data is delete
     */
    public static int clearAddresses(Context context) {
        // A null context returns -1 before any delete.
        if (context == null) {
            LogUtils.warn("RecipientAddress", "clearAddresses->context is null");
            return -1;
        }
        int count = -1;
        try {
            LogUtils.debug("RecipientAddress", "clearAddresses->delete");

            // No selection is passed, so the provider behind the count-cleanup URI decides which
            // rows go; the result is its deleted count, or -1 if the call throws.
            count = context.getContentResolver().delete(
                    ADDRESS_CLEAN_BY_COUNT_CONTENT_URI, null, null);
        } catch (SQLException e) {
            LogUtils.warn("RecipientAddress", "getCount->e:" + e.getMessage(), e);
        } catch (Exception e) {
            LogUtils.warn("RecipientAddress", "getCount Unknown exception");
        }

        return count;
    }

}
