package com.android.mail.photomanager;

import android.content.ContentUris;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches, by email address, the name and photo of the matching contact. A miss starts a lookup in
 * the contacts provider; when it ends, the observers and the registered callback are told.
 */
public final class PhotoManager {
    private static final String TAG = "PhotoManager";
    private static final Map<String, ContactHolder> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> LOADING = new ConcurrentHashMap<>();
    private static final DataSetObservable OBSERVABLE = new DataSetObservable();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile ContactCallback sCallback;

    private PhotoManager() {
    }

    /** Told when cached contacts change. */
    public interface ContactCallback {
        void onContactCacheUpdated();
    }

    /** A cached contact; name and photo are null when no contact matches. */
    static final class ContactHolder {
        final String name;
        final Bitmap photo;
        final long timeStamp;

        ContactHolder(String name, Bitmap photo) {
            this.name = name;
            this.photo = photo;
            this.timeStamp = System.currentTimeMillis();
        }
    }

    public static void registContactCallback(ContactCallback callback) {
        sCallback = callback;
    }

    public static void unregistContactCallback() {
        sCallback = null;
    }

    public static void registerObserver(DataSetObserver observer) {
        OBSERVABLE.registerObserver(observer);
    }

    public static void unregisterObserver(DataSetObserver observer) {
        OBSERVABLE.unregisterObserver(observer);
    }

    /** The cached holder of an address, starting a lookup when there is none. */
    static ContactHolder getHolder(String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        ContactHolder holder = CACHE.get(address);
        if (holder == null && LOADING.putIfAbsent(address, Boolean.TRUE) == null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                CACHE.put(address, query(address));
                LOADING.remove(address);
                MAIN.post(PhotoManager::notifyUpdated);
            });
        }
        return holder;
    }

    /** Looks the contact up now, on the calling (background) thread, and caches it. */
    static ContactHolder loadNow(String address) {
        ContactHolder holder = CACHE.get(address);
        if (holder == null) {
            holder = query(address);
            CACHE.put(address, holder);
        }
        return holder;
    }

    private static ContactHolder query(String address) {
        ContentResolver resolver = HwUtils.getAppContext().getContentResolver();
        Uri lookup = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(address));
        String[] projection = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME};
        try (Cursor c = resolver.query(lookup, projection, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return new ContactHolder(null, null);
            }
            Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0));
            Bitmap photo = null;
            try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact)) {
                photo = in == null ? null : BitmapFactory.decodeStream(in);
            }
            return new ContactHolder(c.getString(1), photo);
        } catch (IOException | RuntimeException e) {
            LogUtils.warn(TAG, "contact lookup failed: " + e.getClass().getSimpleName());
            return new ContactHolder(null, null);
        }
    }

    private static void notifyUpdated() {
        OBSERVABLE.notifyChanged();
        ContactCallback callback = sCallback;
        if (callback != null) {
            callback.onContactCacheUpdated();
        }
    }

    public static String getCachedContactName(String address) {
        ContactHolder holder = getHolder(address);
        return holder == null ? null : holder.name;
    }

    /** When the address's contact was cached, or -1 when it is not. */
    public static long getCachedTimeStamp(String address) {
        ContactHolder holder = TextUtils.isEmpty(address) ? null : CACHE.get(address);
        return holder == null ? -1L : holder.timeStamp;
    }

    /** The contact's photo scaled to the size, or null when there is none (yet). */
    public static Bitmap loadCachedPhotoBitmap(String address, int width, int height) {
        ContactHolder holder = getHolder(address);
        if (holder == null || holder.photo == null) {
            return null;
        }
        return width > 0 && height > 0 ? Bitmap.createScaledBitmap(holder.photo, width, height, true) : holder.photo;
    }

    /** Drops an address from the cache, so it is looked up again (the contact changed). */
    public static void invalidateCachedContactHolder(String address) {
        if (address != null && CACHE.remove(address) != null) {
            MAIN.post(PhotoManager::notifyUpdated);
        }
    }
}
