/*
 * Loads attachment thumbnails off the UI thread, keeps them in an in-memory bitmap cache, and puts
 * them into ImageViews. The cache key is the attachment id, or the content URI when the id is not
 * positive. updateThumbnail shows a cached bitmap at once. On a miss it shows a blank placeholder,
 * records the ImageView under the key in mLoadingMap, and starts a LoadThumbnailTask only if no
 * load for that key is already recorded. When a load finishes, either the recorded ImageView is
 * updated directly or, if an adapter was supplied, one delayed adapter refresh is posted so the
 * list rebinds and finds the cache entry.
 */
package com.huawei.mail.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.huawei.email.R;

import java.util.HashMap;

public class AttachmentThumbnail {
    private static final String TAG = "AttachmentThumbnail";

    /**
     * Message code used both to post the delayed adapter refresh and to check, through
     * hasMessages, whether one is already pending.
     */
    private static final int MESSAGE_NOTIFY_CHNAGED = 11001;

    /**
     * Delay in milliseconds; all loads that finish within this window share a single
     * notifyDataSetChanged.
     */
    private static final int NOTIFY_DELAY_TIME = 200;

    /**
     * Thumbnail height as a fraction of width; for example, a width of 1000 px gives 562 px
     * because the int cast truncates 562.5.
     */
    private static final float THUMBNAIL_GRID_RATIO = 0.5625f;

    /**
     * Bitmaps by cache key, guarded by locking on the map itself because the background task reads
     * and writes it; an entry is never replaced once set and is freed only by clearCache.
     */
    private final HashMap<String, Bitmap> mIconCache = new HashMap<>();

    // list view holds the ImageView reference
    private HashMap<String, ImageView> mLoadingMap = new HashMap<>();

    private int mBitmapWidth;

    private int mBitmapHeight;

    private BaseAdapter mAdapter;

    /**
     * True only when built with a non-null adapter; notifyChange uses it to choose an adapter
     * refresh over a direct ImageView update.
     */
    private boolean mIsDelay;

    /**
     * Created with the no-argument Handler constructor, so it runs messages on the looper of the
     * thread that builds this object.
     */
    private Handler mHander = new ThumbnailHander();

    /**
     * With no adapter, each finished load sets its bitmap straight on the waiting ImageView.
     */
    public AttachmentThumbnail(int bitmapWidth, int bitmapHeight) {
        mBitmapWidth = bitmapWidth;
        mBitmapHeight = bitmapHeight;
        mIsDelay = false;
    }

    public AttachmentThumbnail(BaseAdapter adapter, Context context) {
        mAdapter = adapter;
        mBitmapWidth = getBitmapWidth(context);
        // Height follows width through the ratio, so both dimensions track the screen width.
        mBitmapHeight = (int) (THUMBNAIL_GRID_RATIO * mBitmapWidth);
        mIsDelay = adapter != null;
    }

    public AttachmentThumbnail(Context context) {
        this(null, context);
    }

    /**
     * Screen width in pixels minus the attachment bar padding on both sides; for example, 1080 px
     * with 24 px padding gives 1032.
     */
    private int getBitmapWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        Resources rs = context.getResources();
        int paddingStartEnd = rs.getDimensionPixelOffset(R.dimen.attachment_bar_padding_start_end);
        int widthTotalPadding = paddingStartEnd + paddingStartEnd;
        return dm.widthPixels - widthTotalPadding;
    }

    private Bitmap getIconFromCache(String key) {
        Bitmap bitmap = null;
        try {
            synchronized (mIconCache) {
                bitmap = mIconCache.get(key);
            }
        } catch (Exception e) {
            LogUtils.warn(TAG, "getIconFromCache->", e);
        }
        return bitmap;
    }

    private void addIconToCache(String key, Bitmap bitmap) {
        try {
            synchronized (mIconCache) {
                Bitmap cachebBitmap = mIconCache.get(key);
                // The first writer wins: if a bitmap is already stored under the key, the new one
                // is dropped.
                if (cachebBitmap == null) {
                    mIconCache.put(key, bitmap);
                }
            }
        } catch (Exception e) {
            LogUtils.warn(TAG, "addIconToCache->", e);
        }

    }

    public void clearCache() {
        synchronized (mIconCache) {
            // Every cached bitmap is recycled before the map is emptied, so this should run only
            // once no view still draws them.
            for (Bitmap bitmap : mIconCache.values()) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            mIconCache.clear();
        }
    }

    public void updateThumbnail(Context context, long accountId, long id, String contentUri,
                                ImageView imageView, EmailAsyncTask.Tracker tracker) {
        Uri thumbUri = getThumbnailUri(accountId, id);
        // A load needs either a content URI or a thumbnail URI, and the thumbnail URI exists only
        // when both ids are positive.
        if (TextUtils.isEmpty(contentUri) && thumbUri == null) {
            LogUtils.warn(TAG, "contentUri is null, cannot load thumbnail");
            return;
        }
        String cacheStr = String.valueOf(id);
        // Non-positive ids fall back to the content URI as the key; for example, an id of 0 with
        // content URI X is cached under X.
        if (id <= 0) {
            LogUtils.warn(TAG, "attachmentId is invalid, attachmentId " + id);
            cacheStr = contentUri;
        }
        Bitmap bitmap = getIconFromCache(cacheStr);
        LogUtils.debug(TAG, "updateThumbnail bitmap is null ? " + (bitmap == null));
        if (bitmap != null) {
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        } else {
            if (imageView != null) {
                // A fresh blank bitmap of thumbnail size stands in while the real one loads, so
                // the view keeps its final size.
                imageView.setImageBitmap(Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888));
            }
            // hasImageView always records this view for the key, replacing any earlier one, and
            // returns true when a load is already pending. A repeated bind therefore redirects the
            // pending result to the new view instead of starting a second task.
            if (!hasImageView(cacheStr, imageView)) {
                new LoadThumbnailTask(context, contentUri, thumbUri, cacheStr, tracker).executeParallel();
            }
        }
    }

    private Uri getThumbnailUri(long accountId, long id) {
        Uri thumbUri = null;
        // Without a thumbnail URI, the task relies on the content URI alone.
        if (accountId > 0 && id > 0) {
            thumbUri = AttachmentHelper.getAttachmentThumbnailUri(accountId, id, mBitmapWidth, mBitmapHeight);
        }
        return thumbUri;
    }

    private class LoadThumbnailTask extends EmailAsyncTask<Void, Void, Boolean> {
        private final Uri mThumbnailUri;

        private final String mContentUri;

        private final String mKey;

        private final Context mContext;

        public LoadThumbnailTask(Context context, String contentUri, Uri thumbnailUri, String key,
                                 EmailAsyncTask.Tracker tracker) {
            super(tracker);
            mContentUri = contentUri;
            mThumbnailUri = thumbnailUri;
            // The application context is kept so the background task holds no reference to an
            // Activity.
            mContext = context.getApplicationContext();
            mKey = key;
        }

        @Override
        protected Boolean doInBackground(Void... unsued) {
            // The cache is checked again because another task for the same key may have filled it
            // meanwhile.
            Bitmap attachmentIcon = getIconFromCache(mKey);

            if (null == attachmentIcon) {
                LogUtils.debug(TAG, "doInBackground null == attachmentIcon contentUri = " + mContentUri);
                attachmentIcon = AttachmentHelper.getAttachmentBitmap(mContext, mThumbnailUri, mContentUri,
                        mBitmapWidth, mBitmapHeight);
            }
            if (attachmentIcon != null) {
                addIconToCache(mKey, attachmentIcon);
            }

            return attachmentIcon != null;
        }

        @Override
        protected void onSuccess(Boolean loaded) {
            // A refresh is requested only when a bitmap was produced. The loading entry is dropped
            // in both cases, so a later updateThumbnail for this key can start a new load.
            if (loaded) {
                notifyChange(mKey);
            }
            removeImageView(mKey);
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            LogUtils.info(TAG, "LoadThumbnailTask onCancelled");
            // Clearing the entry on cancel keeps the key from staying marked as pending forever.
            removeImageView(mKey);
            super.onCancelled(aBoolean);
        }
    }

    private void notifyChange(String cacheKey) {
        if (mIsDelay) {
            // Coalescing: while a refresh message is queued, further finished loads add nothing.
            if (!mHander.hasMessages(MESSAGE_NOTIFY_CHNAGED)) {
                mHander.sendEmptyMessageDelayed(MESSAGE_NOTIFY_CHNAGED, NOTIFY_DELAY_TIME);
            }
        } else {
            refreshImageViewThumbnail(cacheKey);
        }
    }

    private void refreshImageViewThumbnail(String cacheKey) {
        // getImageView removes the entry as it reads it; a key recorded with a null view only logs
        // a warning.
        ImageView imageView = getImageView(cacheKey);
        Bitmap bitmap = getIconFromCache(cacheKey);
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            LogUtils.warn(TAG, "refreshGridImageViewThumbnail-->view or bitmap is null");
        }
    }

    private ImageView getImageView(String key) {
        // The read and the removal happen under one lock, so two callers cannot both take the same
        // view.
        synchronized (mLoadingMap) {
            ImageView imageView = mLoadingMap.get(key);
            mLoadingMap.remove(key);
            return imageView;
        }
    }

    private boolean hasImageView(String key, ImageView imageView) {
        synchronized (mLoadingMap) {
            boolean res = mLoadingMap.containsKey(key);
            mLoadingMap.put(key, imageView);
            return res;
        }
    }

    private void removeImageView(String key) {
        synchronized (mLoadingMap) {
            mLoadingMap.remove(key);
        }
    }

    private class ThumbnailHander extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_NOTIFY_CHNAGED) {
                LogUtils.debug(TAG, "notifyDataSetChanged");
                try {
                    // Runs on the handler's looper; exceptions thrown by the adapter are logged
                    // instead of propagating.
                    mAdapter.notifyDataSetChanged();
                } catch(Exception e) {
                    LogUtils.warn(TAG, "ThumbnailHander->notifyDataSetChanged", e);
                }
            }
            super.handleMessage(msg);
        }
    }
}
