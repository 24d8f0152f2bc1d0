/*
 * Stores sender and receiver addresses in a single SQLite table and serves them through a content
 * provider whose URIs map to integer match codes. On the insert-or-update and office URIs, insert
 * looks the address up and then bumps its use count and timestamp, inserts a new row, or leaves it
 * alone; other URIs insert plainly. On the clean-by-count URI, delete trims the table back to its
 * 1500 most used addresses once it holds more than 2000, deleting the rest by id in pages of 500.
 * query serves the whole table, or a filter capped at 100 rows. The nested helper creates the
 * table at version 7 and upgrades older schemas.
 */
package com.huawei.email.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.cust.HwCustUtils;
import com.huawei.emailcommon.provider.RecipientAddress;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.LabelUtils;

import java.util.Locale;

/**
 * Contact provider of sender and receiver
 */
public class RecipientAddressProvider extends ContentProvider {

    /**
     * Maps authority paths to the MATCH_ codes; an unregistered URI gives NO_MATCH, which
     * findMatch turns into an exception.
     */
    private static final UriMatcher URI_MATCHER;

    /**
     * Indexed by match >> 12; every match code is below 0x1000, so the index is always 0 and every
     * operation targets RecipientAddress.
     */
    private static final String[] TABLE_NAMES = {"RecipientAddress"};

    private static final String ADDRESS_AUTHORITY = "com.android.email.address_provider";

    private static final int MATCH_ADDRESS_BASE = 0x0000;

    private static final int MATCH_ADDRESS_CONTENT_URI = MATCH_ADDRESS_BASE;

    private static final int MATCH_ADDRESS_CONTENT_URI_ID = MATCH_ADDRESS_BASE + 2;

    private static final int MATCH_ADDRESS_INSERTED_OR_UPDATE = MATCH_ADDRESS_BASE + 0x0003;

    private static final int MATCH_ADDRESS_INSERTED_OR_UPDATE_EXTEND = MATCH_ADDRESS_BASE + 4;

    private static final int MATCH_RECIPIENT_ADDRESS_FILTER = MATCH_ADDRESS_BASE + 5;

    private static final int MATCH_RECIPIENT_ADDRESS_CLEAR_BY_TIMESTAMP = MATCH_ADDRESS_BASE + 6;

    private static final int MATCH_RECIPIENT_ADDRESS_CLEAR_BY_COUNT = MATCH_ADDRESS_BASE + 7;

    private static final int MATCH_ALL_RECIPIENT_ADDRESS = MATCH_ADDRESS_BASE + 9;

    private static final int MATCH_UPDATE_OFFICE_UNIQUE_MODEL = MATCH_ADDRESS_BASE + 10;

    private static final int MATCH_INSERT_OFFICE_UNIQUE_MODEL = MATCH_ADDRESS_BASE + 11;

    /**
     * Used with MAX_COUNT: rows are ranked by use count, highest first, so the offset skips past
     * the most used addresses.
     */
    private static final String ORDER_BY_COUNT_DESC = "count desc ";

    /**
     * Kept as a string because it is spliced into the LIMIT clause as the offset of the first row
     * to delete.
     */
    private static final String MAX_COUNT = "1500";

    /**
     * Trimming starts only when the row count exceeds this value; at or below it, clean-by-count
     * deletes nothing.
     */
    private static final int MAX_NUMBER_OF_ADDRESS = 2000;

    /**
     * Number of ids per DELETE statement in deleteIds, which keeps each IN list to at most 500
     * values.
     */
    private static final int IDS_PER_PAGE = 500;

    /**
     * Customization hook shared by the provider and its database helper; it may extend the table
     * at creation, and it can tell insert to keep a matched row's count and timestamp.
     */
    private static final HwCustRecipientDBHelper HW_CUST_RECIPIENT_DB_HELPER = (HwCustRecipientDBHelper) HwCustUtils.createObj(HwCustRecipientDBHelper.class,new Object[0]);

    /**
     * Created in onCreate; the database itself is opened on each operation through this helper.
     */
    private RecipientDatabaseHelper mOpenHelper;

    static {

        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        // The /# forms match a trailing numeric id; insert handles
        // MATCH_ADDRESS_INSERTED_OR_UPDATE_EXTEND exactly like the bare form and does not read the
        // id.
        URI_MATCHER.addURI(ADDRESS_AUTHORITY, "inserted_or_updated_address" + "/#",
                           MATCH_ADDRESS_INSERTED_OR_UPDATE_EXTEND);

        URI_MATCHER.addURI(ADDRESS_AUTHORITY, "inserted_or_updated_address",
                           MATCH_ADDRESS_INSERTED_OR_UPDATE);

        URI_MATCHER.addURI(ADDRESS_AUTHORITY, "recipient_address" + "/#",
                           MATCH_ADDRESS_CONTENT_URI_ID);

        URI_MATCHER.addURI(ADDRESS_AUTHORITY, "recipient_address",
                           MATCH_ADDRESS_CONTENT_URI);

        URI_MATCHER.addURI(ADDRESS_AUTHORITY, "recipient_address_filter",
                           MATCH_RECIPIENT_ADDRESS_FILTER);

        // Clean-by-timestamp has no branch of its own in delete; it is handled like any other URI,
        // using the caller's selection.
        URI_MATCHER.addURI(ADDRESS_AUTHORITY, "recipient_address_clean_by_timestamp",
                           MATCH_RECIPIENT_ADDRESS_CLEAR_BY_TIMESTAMP);

        URI_MATCHER.addURI(ADDRESS_AUTHORITY, "recipient_address_clean_by_count",
                           MATCH_RECIPIENT_ADDRESS_CLEAR_BY_COUNT);

        // query has no case for MATCH_ALL_RECIPIENT_ADDRESS or the office URIs, so it returns null
        // for them.
        URI_MATCHER.addURI(ADDRESS_AUTHORITY, "all",
                           MATCH_ALL_RECIPIENT_ADDRESS);
        URI_MATCHER.addURI(ADDRESS_AUTHORITY,
                "update_recipient_address_with_office", MATCH_UPDATE_OFFICE_UNIQUE_MODEL);
        URI_MATCHER.addURI(ADDRESS_AUTHORITY,
                "insert_recipient_address_with_office", MATCH_INSERT_OFFICE_UNIQUE_MODEL);
    }

    /**
     * parse the URI value
     */
    private static int findMatch(Uri uri, String methodName) {

        int match = URI_MATCHER.match(uri);
        if (match < 0) {

            // NO_MATCH is -1, so any negative result is an unregistered URI; each caller runs this
            // before its try block, so the exception reaches the caller instead of being logged.
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return match;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = null;
        int match = findMatch(uri, "delete");
        int matchTable = match >> 12;
        int returnCount = 0;
        try {
            db = mOpenHelper.getWritableDatabase();
            LabelUtils.setOnlyLabelS3(getContext(), db.getPath());
            // All deletes run in one transaction; if an exception skips setTransactionSuccessful,
            // endTransaction in the finally block rolls the work back and 0 is returned.
            db.beginTransaction();
            if (match == MATCH_RECIPIENT_ADDRESS_CLEAR_BY_COUNT) {
                // Clean-by-count ignores the caller's selection and args; processClearAddress
                // alone decides which rows go.
                returnCount = processClearAddress(db, TABLE_NAMES[matchTable], null, ORDER_BY_COUNT_DESC, MAX_COUNT);
            } else {
                returnCount = db.delete(TABLE_NAMES[matchTable], selection, selectionArgs);
            }
            db.setTransactionSuccessful();
        } catch (IllegalStateException e) {
            LogUtils.warn("RecipientProvider", "delete->exception:" + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            LogUtils.warn("RecipientProvider", "delete->exception:" + e.getMessage(), e);
        } catch (SQLException e) {
            LogUtils.warn("RecipientProvider", "delete->exception:" + e.getMessage(), e);
        } catch (Exception e) {
            LogUtils.warn("RecipientProvider", "delete Unknown exception");
        } finally {
            if (null != db) {
                // db is null only if opening the database failed, and then no transaction was
                // begun.
                db.endTransaction();
            }
        }
        return returnCount;
    }

    @Override
    public String getType(Uri uri) {

        // No MIME type is declared for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = findMatch(uri, "insert");
        int matchTable = match >> 12;
        SQLiteDatabase db = null;
        Cursor existingItem = null;
        // selection and selectionArgs are filled only when exactly one row has the address, and
        // then they target that row's _id.
        String selection = "";
        StringBuilder instanceBuilder = new StringBuilder();
        String[] selectionArgs = null;
        long rowId;
        try {
            db = mOpenHelper.getWritableDatabase();
            LabelUtils.setOnlyLabelS3(getContext(), db.getPath());
            // These four codes share the find-then-insert-or-update path; any other URI falls
            // through to a plain insert, and so do values without an address.
            if (match == MATCH_ADDRESS_INSERTED_OR_UPDATE || match == MATCH_ADDRESS_INSERTED_OR_UPDATE_EXTEND
                    || match == MATCH_UPDATE_OFFICE_UNIQUE_MODEL || match == MATCH_INSERT_OFFICE_UNIQUE_MODEL) {
                // find the record to be updated, or insert the address
                String address = values.getAsString("address");
                if (null != address) {
                    // With a null projection, the cursor holds every column in table order, so
                    // index 0 is _id, 3 is count and 6 is office, per the CREATE TABLE statement;
                    // the cursor is closed in the finally block.
                    existingItem = queryExistAddress(db, address);

                    if (existingItem.getCount() == 1) {
                        existingItem.moveToFirst();
                        // Example: a matched row with count 4 is updated to count 5 with the
                        // current time, unless the customization hook asks to keep them.
                        int itemCount = existingItem.getInt(3);
                        //for the office URIs an existing item that already
                        //has an office is left unchanged
                        String office = existingItem.getString(6);
                       // A null or empty office lets the office URIs fall through to the update
                       // below, which writes the office the values carry.
                       if ((match == MATCH_UPDATE_OFFICE_UNIQUE_MODEL 
                                || match == MATCH_INSERT_OFFICE_UNIQUE_MODEL)
                                && !TextUtils.isEmpty(office)) {
                           //This means that this item have inserted before 
                           return null;
                       }
                       // When the hook returns true, the values are written as given, so the row
                       // keeps its stored count and timestamp unless the values themselves set
                       // them.
                       if (!HW_CUST_RECIPIENT_DB_HELPER.customizeValuesToBeInserted(values)) {
                        // update the time stamp and count;
                        values.put("count", itemCount + 1);
                        // The timestamp is stored as a string of epoch milliseconds.
                        values.put("lastUseTimestamp", String.valueOf(System.currentTimeMillis()));
                       } 
                        long matchedRowId = existingItem.getLong(0);
                        instanceBuilder = instanceBuilder.append("_id").append(" = ?");
                        selection = instanceBuilder.toString();
                        selectionArgs = new String[] {String.valueOf(matchedRowId)};
                    } else if (existingItem.getCount() > 1) {
                        // Several rows with one address are not merged. The generic catch logs
                        // this and returns null.
                        throw new Exception("address is collision");
                    } else {
                        LogUtils.debug("RecipientProvider", "insert-> do nothing");
                        // With no matching row, only the update-office URI declines to create one
                        // and returns null; the other three codes insert.
                        if (match != MATCH_UPDATE_OFFICE_UNIQUE_MODEL) {
                            // no existing record: insert it as a new address
                            rowId = db.insert(TABLE_NAMES[matchTable], null, values);
                            LogUtils.debug("RecipientProvider", "insert->" + uri + " has been inserted!");
                            return ContentUris.withAppendedId(uri, rowId);
                        }
                        return null;
                    }

                    // 'selection' and 'selectionArgs' identify the existing contact info
                    rowId = db.update(TABLE_NAMES[matchTable], values, selection, selectionArgs);
                    // The returned URI is the request URI plus an "update" segment, which sets an
                    // update apart from an insert, whose URI ends in the new row id.
                    uri = uri.buildUpon().appendPath("update").build();
                    ContentUris.withAppendedId(uri, rowId);
                    return uri;
                } else {
                    // Without an address no lookup is possible, so the values are inserted as a
                    // new row as they stand.
                    rowId = db.insert(TABLE_NAMES[matchTable], null, values);
                }
            } else {
                rowId = db.insert(TABLE_NAMES[matchTable], null, values);
            }
            LogUtils.debug("RecipientProvider", "insert->" + uri + " has been inserted!");
            return ContentUris.withAppendedId(uri, rowId);
        } catch (IllegalStateException e) {
            LogUtils.warn("RecipientProvider", "insert->doInsertOrUpdate failed! e:" + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            LogUtils.warn("RecipientProvider", "insert->doInsertOrUpdate failed! e:" + e.getMessage(), e);
        } catch (SQLException e) {
            LogUtils.warn("RecipientProvider", "insert->doInsertOrUpdate failed! e:" + e.getMessage(), e);
        } catch (Exception e) {
            // Every failure is logged and swallowed, and the caller gets null back.
            LogUtils.warn("RecipientProvider", "insert->address may be collision Unknown Exception");

        } finally {
            if (null != existingItem) {
                existingItem.close();
            }
        }
        // Reached only after an exception, because every branch inside the try returns earlier.
        return null;
    }

    @Override
    public boolean onCreate() {

        // Only the helper is built here; SQLiteOpenHelper creates or upgrades the database file on
        // the first getWritableDatabase or getReadableDatabase call.
        mOpenHelper = new RecipientDatabaseHelper(getContext(), "RecipientAddressProvider.db");
        return true;
    }

    private Cursor queryExistAddress(SQLiteDatabase db, String address) {

        // Exact match on the address column, which is indexed; a null projection returns all
        // columns.
        return db.query("RecipientAddress", null, "address = ?", new String[] {address}, null, null, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        int match = findMatch(uri, "query");
        int matchTable = match >> 12;
        SQLiteDatabase db = null;
        try {
            // The returned cursor stays open for the caller to close.
            db = mOpenHelper.getReadableDatabase();
            LabelUtils.setOnlyLabelS3(getContext(), db.getPath());
            switch (match) {
            case MATCH_ADDRESS_CONTENT_URI:
                return db.query(TABLE_NAMES[matchTable], projection, selection, selectionArgs, null, null, sortOrder);

            case MATCH_RECIPIENT_ADDRESS_FILTER:
                // The filter URI caps results at 100 rows; the caller supplies the filtering
                // selection and the order.
                return db.query(TABLE_NAMES[matchTable], projection, selection, selectionArgs, null, null, sortOrder, "100");

            default:
                break;
            }
        } catch (IllegalStateException e) {
            LogUtils.warn("RecipientProvider", "query->address may be collision! e:", e);
        } catch (IllegalArgumentException e) {
            LogUtils.warn("RecipientProvider", "query->address may be collision! e:", e);
        } catch (SQLException e) {
            LogUtils.warn("RecipientProvider", "query->address may be collision! e:", e);
        } catch (Exception e) {
            LogUtils.warn("RecipientProvider", "query->address may be collision, unknown exception. e:", e);
        }
        // Other matched URIs and any exception both yield null.
        return null;
    }

    /**
     * @return the ids which is needed to be deleted;
     */
    @SuppressLint("AvoidMethodInForLoops")
    private long[] getClearIdsRange(SQLiteDatabase db, String table, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, String limit) {
        long[] ids = null;
        Cursor existingItem = null;
        try {
            // The limit arrives as "N offset M"; for example, "2300 offset 1500" with count desc
            // skips the 1500 most used rows and returns up to 2300 after them.
            existingItem = db.query(false, table, projection, null, null, null, null, sortOrder, limit);
            if (existingItem == null || existingItem.getCount() == 0) {
                return null;
            }
            int count = existingItem.getCount();
            // The array is sized from the cursor count; if the cursor ends early, the remaining
            // slots stay 0.
            ids = new long[count];
            existingItem.moveToFirst();
            for (int i = 0; i < count;) {
                if (existingItem.isAfterLast()) {
                    break;
                }
                ids[i] = existingItem.getLong(0);
                existingItem.moveToNext();
                i++;
            }
        } catch (IllegalStateException e) {
            LogUtils.warn("RecipientProvider", "getClearIdsRange exception " + e.getMessage());
        } catch (IllegalArgumentException e) {
            LogUtils.warn("RecipientProvider", "getClearIdsRange exception " + e.getMessage());
        } catch (SQLException e) {
            LogUtils.warn("RecipientProvider", "getClearIdsRange exception " + e.getMessage());
        } catch (Exception e) {
            LogUtils.warn("RecipientProvider", "getClearIdsRange Unknown exception");
        } finally {

            if (null != existingItem) {
                existingItem.close();
            }
        }
        // After an exception the result may be null or only partly filled.
        return ids;
    }

    private int deleteIds(SQLiteDatabase db, String table, long[] ids, String selection) {
        int deleted = 0;

        try {
            // A null ids array throws here, is caught by the generic handler, and 0 is returned.
            int lenOfIds = ids.length;
            int pages = HwUtility.getPages(ids);
            int currentPage = 0;
            while (currentPage < pages) {
                int offset = currentPage * IDS_PER_PAGE;
                int limit = 0;
                // The last page ends at the final id, and earlier pages end 499 past their offset;
                // for example, with 800 ids in two pages, page 0 covers indices 0 to 499 and page
                // 1 covers 500 to 799.
                if (pages == currentPage + 1) {
                    limit = lenOfIds - 1;
                } else {
                    limit = offset + IDS_PER_PAGE - 1;
                }
                StringBuilder instanceBuilder = new StringBuilder();
                StringBuilder stringBuilder = new StringBuilder();
                // A caller's selection is ANDed in front of the id list; processClearAddress
                // passes null, so only the ids are used.
                if (!TextUtils.isEmpty(selection)) {
                    instanceBuilder = instanceBuilder.append(selection).append(" and ");
                }

                instanceBuilder = instanceBuilder.append("_id").append(" in (");
                // limit is the index of the last id of the page
                for (int i = offset; i <= limit; i++) {
                    stringBuilder = stringBuilder.append(" ").append(ids[i]).append(",");
                }

                if (!TextUtils.isEmpty(stringBuilder)) {
                    // Drops the trailing comma, giving for example "_id in ( 12, 34)".
                    stringBuilder = stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    instanceBuilder = instanceBuilder.append(stringBuilder);
                }
                instanceBuilder = instanceBuilder.append(")");

                String pageSelection = instanceBuilder.toString();

                LogUtils.debug("RecipientProvider", "doClear-> currentPage is " + currentPage + " delete " + pageSelection);

                // Each page is a separate DELETE and the counts are added up; an exception stops
                // the loop, and the rows deleted so far are returned.
                deleted = deleted + db.delete(table, pageSelection, null);
                currentPage++;
            }
            LogUtils.debug("RecipientProvider", "upgradeFromVersion5ToVersion6->delete success!");
        } catch (IllegalStateException e) {
            LogUtils.warn("RecipientProvider",
                    "upgradeFromVersion5ToVersion6->during delete Exception e:" + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            LogUtils.warn("RecipientProvider",
                    "upgradeFromVersion5ToVersion6->during delete Exception e:" + e.getMessage(), e);
        } catch (SQLException e) {
            LogUtils.warn("RecipientProvider",
                    "upgradeFromVersion5ToVersion6->during delete Exception e:" + e.getMessage(), e);
        } catch (Exception e) {
            LogUtils.warn("RecipientProvider", "upgradeFromVersion5ToVersion6->exception during delete");
        }
        return deleted;
    }

    /*
     * do clear; return the rows of processed;
     */
    private int processClearAddress(SQLiteDatabase db, String table, String selection, String sortBy,
            String sortConfig) {

        // Column 0 of the first row is read as the number of stored addresses.
        Cursor cursor = db.query(table, RecipientAddress.getCountProjection(), null, null, null, null, null);

        int count = 0;
        if (cursor == null) {
            LogUtils.warn("RecipientProvider", "processClearAddress-> count cursor is null!!");
            return 0;
        }

        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();

        // Example: with 1800 rows this returns 0 at once, and with 2300 rows it goes on to trim.
        if (count <= MAX_NUMBER_OF_ADDRESS) {
            LogUtils.debug("RecipientProvider", "processClearAddress-> count is " + count
                    + " <= 2000, no need to delete addresses");
            return 0;
        }

        // Asks for every row after the first MAX_COUNT by sortBy; with 2300 rows and count desc,
        // that is the 800 least used, which leaves 1500.
        long[] rangeArray = getClearIdsRange(db, table, RecipientAddress.getIdProjection(), null, null, sortBy, count
                + " offset " + sortConfig);

        // A null range means there were no rows to pick or the read failed, so nothing is deleted.
        if (rangeArray == null) {
            LogUtils.debug("RecipientProvider", "processClearAddress->getClearIdRange is null");
            return 0;
        }

        return deleteIds(db, table, rangeArray, selection);

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // Updates through this method change nothing and report 0 rows; rows change only through
        // insert on the insert-or-update and office URIs.
        return 0;
    }

    /**
     * Owns the schema at version 7, so SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade for a file at a lower version.
     */
    private static class RecipientDatabaseHelper extends SQLiteOpenHelper {

        RecipientDatabaseHelper(Context context, String name) {

            super(context, name, null, 7);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            LogUtils.debug("RecipientProvider", "onCreate->Creating RecipientAddressProvider database");
            createRecipientAddresssTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            LogUtils.debug("RecipientProvider", "onUpgrade");
            upgradeRecipientAddresssTable(db, oldVersion, newVersion);
        }

        private void createRecipientAddresssTable(SQLiteDatabase db) {

            String createTableSql = "";

            // the office field is used to filter different offices of one account
            try {
                // Column order matters, because insert reads the lookup cursor by index and relies
                // on _id, count and office being at 0, 3 and 6.
                createTableSql = "CREATE TABLE   RecipientAddress (_id INTEGER PRIMARY KEY,name TEXT,address TEXT,"
                        + "count INTEGER DEFAULT 1,lastUseTimestamp LONG,accountKey INTEGER ,office TEXT);";
                db.execSQL(createTableSql);
                // The customization hook runs after the base table exists and before the index is
                // built, so any column it adds comes after office.
                HW_CUST_RECIPIENT_DB_HELPER.customizeRecipientAddressTable(db);
                // Indexes address, the column insert looks rows up by.
                db.execSQL(createIndex("RecipientAddress",
                        "address"));

            } catch (IllegalStateException e) {
                LogUtils.warn("RecipientProvider", "createRecipientAddresssTable -> SQLException ex:", e);
            } catch (IllegalArgumentException e) {
                LogUtils.warn("RecipientProvider", "createRecipientAddresssTable -> SQLException ex:", e);
            } catch (SQLException e) {
                LogUtils.warn("RecipientProvider", "createRecipientAddresssTable -> SQLException ex:", e);
            } catch (Exception e) {
                // Failures are logged and not rethrown, so onCreate finishes even if the table or
                // the index was not made.
                LogUtils.warn("RecipientProvider", "createRecipientAddresssTable->Unknown Exception: ", e);
            }

        }

        String createIndex(String table, String field) {

            // Locale.ENGLISH keeps the lowercase index name the same under every device locale;
            // for example, ("RecipientAddress", "address") gives "create index
            // recipientaddress_address on RecipientAddress (address);".
            String tableLowerCase = table.toLowerCase(Locale.ENGLISH);
            StringBuilder instanceBuilder = new StringBuilder();
            instanceBuilder = instanceBuilder.append("create index ").append(tableLowerCase).append("_").append(field)
                    .append(" on ").append(table).append(" (").append(field).append(");");
            return instanceBuilder.toString();
        }

        private void upgradeRecipientAddresssTable(SQLiteDatabase db, int oldVersion, int newVersion) {

            if (oldVersion <= 5)
            {
                try {
                    // Schemas at version 5 or below are rebuilt from scratch, and every stored
                    // address is dropped.
                    db.execSQL("drop table RecipientAddress");
                    createRecipientAddresssTable(db);
                    oldVersion = 6;
                } catch (IllegalStateException e) {
                    LogUtils.warn("RecipientProvider", "upgradeRecipientAddresssTable -> ex:", e);
                } catch (IllegalArgumentException e) {
                    LogUtils.warn("RecipientProvider", "upgradeRecipientAddresssTable -> ex:", e);
                } catch (SQLException e) {
                    LogUtils.warn("RecipientProvider", "upgradeRecipientAddresssTable -> ex:", e);
                } catch (Exception e) {
                    LogUtils.warn("RecipientProvider", "upgradeRecipientAddresssTable -> Unknown Exception: ", e);
                }
            }
            // version 7 adds the office column to the table
            
            if (oldVersion <= 6) {
                LogUtils.info("RecipientProvider", "upgradeRecipientAddresssTable-->add column offcie");
                try {
                    db.execSQL("alter table RecipientAddress add column office TEXT ;");
                } catch (IllegalStateException e) {
                    LogUtils.warn("RecipientProvider",
                            "GALFeatrue-->upgradeRecipientAddresssTable->add column offcie happen Exception: ", e);
                } catch (IllegalArgumentException e) {
                    LogUtils.warn("RecipientProvider",
                            "GALFeatrue-->upgradeRecipientAddresssTable->add column offcie happen Exception: ", e);
                } catch (SQLException e) {
                    LogUtils.warn("RecipientProvider",
                            "GALFeatrue-->upgradeRecipientAddresssTable->add column offcie happen Exception: ", e);
                } catch (Exception e) {
                    LogUtils.warn("RecipientProvider",
                            "GALFeatrue->upgradeRecipientAddresssTable->add column offcie. Exception: ", e);
                }
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
        }
    }
}
