package com.huawei.email.activity.vip;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.LruCache;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.android.baseutils.LogUtils;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads contact photo thumbnails (by their data row id) into the image views of a list, off the
 * UI thread, with a small cache. A view rebound to another photo, or released, takes no late
 * result.
 */
public final class ListPhotoManager {
    private static final String TAG = "ListPhotoManager";

    private static ListPhotoManager sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final LruCache<Long, Bitmap> mCache = new LruCache<>(64);
    /** The photo each view is waiting for. Touched on the UI thread only. */
    private final Map<ImageView, Long> mPending = new WeakHashMap<>();

    private ListPhotoManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized ListPhotoManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ListPhotoManager(context);
        }
        return sInstance;
    }

    /**
     * Shows the thumbnail of photoId in view; a photoId of 0 or less (no photo) leaves the view's
     * default image. With isCircular the photo is clipped to a circle.
     */
    public void loadThumbnail(ImageView view, long photoId, boolean isCircular) {
        if (view == null) {
            return;
        }
        if (isCircular) {
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline outline) {
                    outline.setOval(0, 0, v.getWidth(), v.getHeight());
                }
            });
            view.setClipToOutline(true);
        }
        if (photoId <= 0) {
            mPending.remove(view);
            return;
        }
        final Bitmap cached = mCache.get(photoId);
        if (cached != null) {
            mPending.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        mPending.put(view, photoId);
        mExecutor.execute(() -> {
            final Bitmap bitmap = readThumbnail(photoId);
            mMainHandler.post(() -> {
                if (bitmap != null) {
                    mCache.put(photoId, bitmap);
                }
                final Long wanted = mPending.get(view);
                if (wanted != null && wanted == photoId) {
                    mPending.remove(view);
                    if (bitmap != null) {
                        view.setImageBitmap(bitmap);
                    }
                }
            });
        });
    }

    /** Forgets view: a load still running for it is not shown. */
    public void removePhoto(ImageView view) {
        mPending.remove(view);
    }

    private Bitmap readThumbnail(long photoId) {
        try (Cursor cursor = mContext.getContentResolver().query(
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
                new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                final byte[] data = cursor.getBlob(0);
                return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (RuntimeException e) {
            LogUtils.warn(TAG, "readThumbnail->" + e.getClass().getSimpleName());
        }
        return null;
    }
}
