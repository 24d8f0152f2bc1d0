package com.android.mail.browse;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.UIProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conversations of a folder. Changes made through it (read, starred) show at once from a local
 * cache and are written to the provider off the UI thread. When the provider's data changes,
 * listeners are told a refresh is required; refresh() queries again in the background, and sync()
 * swaps the new rows in once listeners are ready for them.
 */
public class ConversationCursor extends AbstractCursor {
    private static final String TAG = "ConvCursor";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected final ContentResolver mResolver;
    protected final Uri qUri;
    protected final String[] qProjection;
    /** The id of the folder whose conversations this lists: the last segment of its list URI. */
    protected final String mCurrentFolderIdStr;
    protected final String mName;
    public UnderlyingCursorWrapper mUnderlyingCursor;

    private final List<ConversationListener> mListeners = new ArrayList<>();
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    /** Local changes by conversation id, shown until the provider's rows carry them. */
    private final Map<Long, ContentValues> mCache = new HashMap<>();
    private final ContentObserver mObserver = new ContentObserver(MAIN) {
        @Override
        public void onChange(boolean selfChange) {
            mRefreshRequired = true;
            // A change during a refresh may have come after its query: it asks again once that is in.
            mChangedWhileRefreshing |= mRefreshTaskRunning;
            if (mListeners.isEmpty()) {
                // Nobody schedules the refresh: the cursor brings itself up to date.
                refresh();
            }
            for (ConversationListener l : new ArrayList<>(mListeners)) {
                l.onRefreshRequired();
            }
        }
    };
    /** Operation types: delete, update, discard a draft, and remove from the list. */
    protected static final int DELETE = 0;
    protected static final int UPDATE = 2;
    protected static final int DISCARD_DRAFTS = 8;
    protected static final int REMOVE = 128;

    private UnderlyingCursorWrapper mRequeryCursor;
    private int mSequence;
    private boolean mDeleteFromConversation;
    private boolean mRefreshRequired;
    private boolean mRefreshTaskRunning;
    private boolean mChangedWhileRefreshing;
    private boolean mDeferSync;

    public ConversationCursor(Context context, Uri uri, boolean useInitialConversationLimit, String name) {
        mResolver = context.getContentResolver();
        qUri = uri;
        qProjection = UIProvider.CONVERSATION_PROJECTION;
        mCurrentFolderIdStr = uri == null ? null : uri.getLastPathSegment();
        mName = name;
    }

    /** Queries the provider; the loader calls this off the UI thread. */
    public void load() {
        setUnderlying(doQuery(false));
    }

    protected UnderlyingCursorWrapper doQuery(boolean changeInfo) {
        Cursor c = qUri == null ? null : mResolver.query(qUri, qProjection, null, null, null);
        if (c == null) {
            LogUtils.warn(TAG, "doQuery returned null for " + mName);
        }
        return new UnderlyingCursorWrapper(c);
    }

    private void setUnderlying(UnderlyingCursorWrapper cursor) {
        if (mUnderlyingCursor != null && mUnderlyingCursor.getWrappedCursor() != null) {
            mUnderlyingCursor.unregisterContentObserver(mObserver);
            mUnderlyingCursor.close();
        }
        mUnderlyingCursor = cursor;
        if (cursor != null && cursor.getWrappedCursor() != null) {
            cursor.registerContentObserver(mObserver);
        }
        mPos = -1;
    }

    private Cursor underlying() {
        return mUnderlyingCursor == null ? null : mUnderlyingCursor.getWrappedCursor();
    }

    public void addListener(ConversationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(ConversationListener listener) {
        mListeners.remove(listener);
    }

    public boolean isRefreshRequired() {
        return mRefreshRequired;
    }

    public boolean isDeferSync() {
        return mDeferSync;
    }

    public void setDeferSync(boolean defer) {
        mDeferSync = defer;
    }

    /** Queries again in the background; listeners hear onRefreshReady when the rows are in. */
    public void refresh() {
        if (mRefreshTaskRunning) {
            return;
        }
        mRefreshTaskRunning = true;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            UnderlyingCursorWrapper result = doQuery(true);
            MAIN.post(() -> {
                mRefreshTaskRunning = false;
                mRefreshRequired = false;
                if (isClosed()) {
                    result.close();
                    return;
                }
                if (mRequeryCursor != null) {
                    // Rows of an earlier refresh not swapped in (their sync deferred) give way to the newer ones.
                    mRequeryCursor.close();
                }
                mRequeryCursor = result;
                if (mListeners.isEmpty()) {
                    sync();
                }
                for (ConversationListener l : new ArrayList<>(mListeners)) {
                    l.onRefreshReady();
                }
                if (mChangedWhileRefreshing) {
                    mChangedWhileRefreshing = false;
                    mObserver.onChange(false);
                }
            });
        });
    }

    /** Swaps in the rows of the last refresh. */
    public void sync() {
        if (mRequeryCursor == null) {
            return;
        }
        setUnderlying(mRequeryCursor);
        mRequeryCursor = null;
        mSequence++;
        mCache.clear();
        mDataSetObservable.notifyChanged();
        for (ConversationListener l : new ArrayList<>(mListeners)) {
            l.onDataSetChanged();
        }
    }

    public Conversation getConversation() {
        Conversation conversation = new Conversation(this);
        conversation.position = getPosition();
        return conversation;
    }

    public Conversation getCachedConversation() {
        return getConversation();
    }

    public int getConversationPosition(long conversationId) {
        Cursor c = underlying();
        if (c == null) {
            return -1;
        }
        int old = c.getPosition();
        try {
            for (c.moveToPosition(-1); c.moveToNext();) {
                if (c.getLong(0) == conversationId) {
                    return c.getPosition();
                }
            }
            return -1;
        } finally {
            c.moveToPosition(old);
        }
    }

    /** Sets a boolean column of a conversation: shown at once, written to the provider. */
    public void updateBoolean(Conversation conversation, String column, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, value ? 1 : 0);
        cacheValues(conversation.id, values);
        if ("starred".equals(column)) {
            conversation.starred = value;
        } else if ("read".equals(column)) {
            conversation.read = value;
        }
        mDataSetObservable.notifyChanged();
        Uri uri = conversation.uri;
        if (uri == null) {
            return;
        }
        ContentProviderOperation op = getOperationForConversation(conversation, UPDATE, values).execute(uri);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                mResolver.applyBatch(uri.getAuthority(), new ArrayList<>(Collections.singletonList(op)));
            } catch (OperationApplicationException | RemoteException e) {
                LogUtils.warn(TAG, "update failed: " + e.getClass().getSimpleName());
            }
        });
    }

    protected ConversationOperation createConversationOperation(int type, Conversation conversation) {
        return new ConversationOperation(type, conversation);
    }

    /** The provider operation that carries out a change of a conversation. */
    public ConversationOperation getOperationForConversation(Conversation conversation, int type,
            ContentValues values) {
        return values == null ? createConversationOperation(type, conversation)
                : new ConversationOperation(type, conversation, values);
    }

    /** Counts the syncs of this cursor; operation URIs carry it. */
    public int getSequence() {
        return mSequence;
    }

    public boolean isDeleteFromConversation() {
        return mDeleteFromConversation;
    }

    /** The next operation removes a message from its conversation only, not the whole of it. */
    public void setDeleteFromConversation(boolean deleteFromConversation) {
        mDeleteFromConversation = deleteFromConversation;
    }

    private void cacheValues(long id, ContentValues values) {
        ContentValues cached = mCache.get(id);
        if (cached == null) {
            mCache.put(id, new ContentValues(values));
        } else {
            cached.putAll(values);
        }
    }

    /** Marks every conversation of the list as seen. */
    public void markContentsSeen() {
        if (qUri == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(UIProvider.ConversationColumns.SEEN, 1);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> mResolver.update(qUri, values, null, null));
    }

    /** Tells the provider's cursor which row the UI shows, so it can load more around it. */
    public void notifyUIPositionChange() {
        Cursor c = underlying();
        if (c != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("setVisible", getPosition());
            c.respond(bundle);
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    @Override
    public Bundle getExtras() {
        Cursor c = underlying();
        return c == null ? Bundle.EMPTY : c.getExtras();
    }

    @Override
    public int getCount() {
        Cursor c = underlying();
        return c == null || c.isClosed() ? 0 : c.getCount();
    }

    @Override
    public String[] getColumnNames() {
        Cursor c = underlying();
        return c == null ? qProjection : c.getColumnNames();
    }

    private Cursor row() {
        Cursor c = underlying();
        c.moveToPosition(mPos);
        return c;
    }

    /** The locally changed value of a column of the current row, if any. */
    private Object cached(int column) {
        if (mCache.isEmpty()) {
            return null;
        }
        Cursor c = row();
        ContentValues values = mCache.get(c.getLong(0));
        return values == null ? null : values.get(c.getColumnName(column));
    }

    @Override
    public String getString(int column) {
        Object v = cached(column);
        return v != null ? v.toString() : row().getString(column);
    }

    @Override
    public short getShort(int column) {
        return (short) getLong(column);
    }

    @Override
    public int getInt(int column) {
        return (int) getLong(column);
    }

    @Override
    public long getLong(int column) {
        Object v = cached(column);
        return v instanceof Number ? ((Number) v).longValue() : row().getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return row().getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return row().getDouble(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return row().getBlob(column);
    }

    @Override
    public int getType(int column) {
        Object v = cached(column);
        if (v == null) {
            return row().getType(column);
        }
        return v instanceof Number ? FIELD_TYPE_INTEGER : FIELD_TYPE_STRING;
    }

    @Override
    public boolean isNull(int column) {
        return cached(column) == null && row().isNull(column);
    }

    @Override
    public void close() {
        setUnderlying(null);
        if (mRequeryCursor != null) {
            mRequeryCursor.close();
            mRequeryCursor = null;
        }
        mListeners.clear();
        mDataSetObservable.notifyInvalidated();
        super.close();
    }

    /** One change (of a type above) to one conversation. */
    public class ConversationOperation {
        protected final int mType;
        protected final Conversation mConversation;
        protected final ContentValues mValues;
        /** Whether the conversation is already gone from the list, waiting for the provider. */
        protected boolean mMostlyDead;

        public ConversationOperation(int type, Conversation conversation) {
            this(type, conversation, null);
        }

        public ConversationOperation(int type, Conversation conversation, ContentValues values) {
            mType = type;
            mConversation = conversation;
            mValues = values;
        }

        protected ContentProviderOperation execute(Uri uri) {
            switch (mType) {
                case DELETE:
                case DISCARD_DRAFTS:
                case REMOVE:
                    return ContentProviderOperation.newDelete(uri).build();
                default:
                    return ContentProviderOperation.newUpdate(uri).withValues(mValues).build();
            }
        }
    }

    /** Told about changes of the provider's data. */
    public interface ConversationListener {
        void onRefreshRequired();

        void onRefreshReady();

        void onDataSetChanged();
    }

    /** The provider's cursor under a ConversationCursor; it may wrap nothing. */
    public static class UnderlyingCursorWrapper extends CursorWrapper {
        public UnderlyingCursorWrapper(Cursor cursor) {
            super(cursor);
        }

        @Override
        public void close() {
            if (getWrappedCursor() != null) {
                super.close();
            }
        }
    }

    /**
     * Provider at its own authority that hands each call on to the URI encoded in the path
     * (content://AUTHORITY/ENCODED_URI), so conversation changes can be routed through the app.
     */
    public abstract static class ConversationProvider extends ContentProvider {
        protected abstract String getAuthority();

        @Override
        public boolean onCreate() {
            return true;
        }

        private Uri target(Uri uri) {
            return Uri.parse(Uri.decode(uri.getPath().substring(1)));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return getContext().getContentResolver().query(target(uri), projection, selection, args, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return getContext().getContentResolver().insert(target(uri), values);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return getContext().getContentResolver().delete(target(uri), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return getContext().getContentResolver().update(target(uri), values, selection, args);
        }
    }
}
