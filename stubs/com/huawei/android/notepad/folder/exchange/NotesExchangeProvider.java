// Stands in for the Notepad app's Exchange providers (another app on the device): its notes and tasks of
// Exchange accounts, at the authorities com.huawei.provider.notepad.exchange.note and .task.
package com.huawei.android.notepad.folder.exchange;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * The Notepad's store for Exchange accounts, one SQLite database per authority (in memory, for the life
 * of the provider): {@code exchange_folder} (the accounts: name, type), {@code exchange_tags} (an
 * account's Exchange folders: name, type, collectionId, displayName), and {@code exchange_notes}
 * (note authority) or {@code exchange_tasks} (task authority), each row tied to its account and folder
 * (name, type, collectionId) and to the server's item (guid), with the dirty and delete_flag the
 * Notepad sets on the rows the user adds, changes or deletes. A task's data2 holds, as JSON
 * ({@code {"data2": p}}), the Exchange priority last written to its exchange_priority. Rows are read,
 * added, changed and deleted through the usual URIs ({@code content://AUTHORITY/TABLE}) with selections.
 */
public class NotesExchangeProvider extends ContentProvider {
    public static final String NOTE_AUTHORITY = "com.huawei.provider.notepad.exchange.note";
    public static final String TASK_AUTHORITY = "com.huawei.provider.notepad.exchange.task";

    private static final String ACCOUNTS = "CREATE TABLE exchange_folder (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "name TEXT, type TEXT)";
    private static final String FOLDERS = "CREATE TABLE exchange_tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "name TEXT, type TEXT, collectionId TEXT, displayName TEXT)";
    private static final String ITEM = "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, "
            + "collectionId TEXT, guid TEXT, dirty INTEGER NOT NULL DEFAULT 0, "
            + "delete_flag INTEGER NOT NULL DEFAULT 0, ";
    private static final String NOTES = "CREATE TABLE exchange_notes (" + ITEM + "prefix_uuid TEXT, title TEXT, "
            + "content TEXT, body_type INTEGER, categories_id TEXT, modified INTEGER)";
    private static final String TASKS = "CREATE TABLE exchange_tasks (" + ITEM + "notes_id TEXT, body TEXT, "
            + "description TEXT, importance INTEGER NOT NULL DEFAULT 0, exchange_priority INTEGER, data2 TEXT, "
            + "complete INTEGER, date_completed INTEGER, due_date INTEGER, utc_due_date INTEGER, "
            + "start_date INTEGER, utc_start_date INTEGER, reminder_type INTEGER, reminder_time INTEGER)";

    private final Map<String, SQLiteDatabase> mDatabases = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The database of the URI's authority and the table it names. */
    private synchronized SQLiteDatabase database(Uri uri) {
        String authority = uri.getAuthority();
        String items = NOTE_AUTHORITY.equals(authority) ? "exchange_notes"
                : TASK_AUTHORITY.equals(authority) ? "exchange_tasks" : null;
        String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (items == null || !(items.equals(table) || "exchange_folder".equals(table)
                || "exchange_tags".equals(table))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mDatabases.get(authority);
        if (db == null) {
            db = SQLiteDatabase.create(null);
            db.execSQL(ACCOUNTS);
            db.execSQL(FOLDERS);
            db.execSQL(items.equals("exchange_notes") ? NOTES : TASKS);
            mDatabases.put(authority, db);
        }
        return db;
    }

    private static ContentValues withPriority(ContentValues values) {
        ContentValues copy = new ContentValues(values);
        if (values.getAsInteger("exchange_priority") != null) {
            copy.put("data2", "{\"data2\":" + values.getAsInteger("exchange_priority") + "}");
        }
        return copy;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database(uri).query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database(uri).insert(uri.getPathSegments().get(0), null, withPriority(values));
        if (id < 0) {
            return null;
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database(uri).delete(uri.getPathSegments().get(0), selection, selectionArgs);
        changed(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database(uri).update(uri.getPathSegments().get(0), withPriority(values), selection,
                selectionArgs);
        changed(uri);
        return count;
    }
}
