package com.android.mail.photomanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.AbsListView;

import com.android.mail.ui.DividedImageCanvas;
import com.huawei.mail.ui.ContactDataInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the names and photos of the addresses shown by a list item (through PhotoManager's cache)
 * and draws the photos, divided, into the item's canvas. Loading waits while a list flings.
 */
public final class ContactPhotoManager {
    private static final int PHOTO_SIZE = 144;
    private static final ContactPhotoManager INSTANCE = new ContactPhotoManager();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean sPaused;

    /** Pending requests by hash, so a recycled item can drop its old one. */
    private final Map<Object, Runnable> mRequests = new ConcurrentHashMap<>();
    private final ArrayList<Runnable> mDeferred = new ArrayList<>();

    private ContactPhotoManager() {
    }

    public static ContactPhotoManager getInstance() {
        return INSTANCE;
    }

    /** Pauses loading while a list flings; resumes the waiting loads after. */
    public static void onScrollStateChanged(int scrollState) {
        sPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
        if (!sPaused) {
            INSTANCE.runDeferred();
        }
    }

    /** The key of one request: a holder, a division of its canvas and an address. */
    public static Object generateHash(ContactDataInfo holder, Integer division, String address) {
        return Arrays.asList(System.identityHashCode(holder), division, address);
    }

    public void removeRequest(Object hash) {
        mRequests.remove(hash);
    }

    /**
     * Loads the contacts of the addresses into the holder: their names (the given display names
     * stand in until a contact is found) and their photos, drawn into the holder's canvas.
     */
    public void loadContactInfo(ContactDataInfo holder, ArrayList<String> addresses, ArrayList<String> displayNames,
            boolean divided) {
        DividedImageCanvas canvas = holder.getImageCanvas();
        if (canvas != null) {
            canvas.setDivisionIds(divided ? addresses : addresses.subList(0, Math.min(1, addresses.size())), PHOTO_SIZE);
        }
        for (int i = 0; i < addresses.size(); i++) {
            String address = addresses.get(i);
            String fallback = i < displayNames.size() ? displayNames.get(i) : address;
            if (holder.getContactName(address) == null && !TextUtils.isEmpty(fallback)) {
                holder.setContactName(address, fallback);
            }
            Object hash = generateHash(holder, i, address);
            Runnable request = () -> load(holder, hash, address);
            mRequests.put(hash, request);
            if (sPaused) {
                synchronized (mDeferred) {
                    mDeferred.add(request);
                }
            } else {
                request.run();
            }
        }
    }

    private void runDeferred() {
        ArrayList<Runnable> deferred;
        synchronized (mDeferred) {
            deferred = new ArrayList<>(mDeferred);
            mDeferred.clear();
        }
        for (Runnable r : deferred) {
            r.run();
        }
    }

    private void load(ContactDataInfo holder, Object hash, String address) {
        int generation = holder.getGeneration();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            PhotoManager.ContactHolder contact = PhotoManager.loadNow(address);
            MAIN.post(() -> {
                if (mRequests.remove(hash) == null || holder.getGeneration() != generation) {
                    return;
                }
                holder.setTimeStamp(address, PhotoManager.getCachedTimeStamp(address));
                if (contact.name != null && !Objects.equals(contact.name, holder.getContactName(address))) {
                    holder.setContactName(address, contact.name);
                    if (holder.getCallback() != null) {
                        holder.getCallback().onContactNameUpdate(address);
                    }
                }
                if (contact.photo != null && holder.getImageCanvas() != null) {
                    holder.getImageCanvas().drawImage(contact.photo, address);
                }
            });
        });
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Whether the device theme draws photo avatars as arcs; this app's themes do not. */
    public static boolean isHonorTheme() {
        return false;
    }

    /**
     * The photo cut to its part of a round avatar shared by count photos: the whole circle for
     * one, a half for two, and a quarter (a half for the first of three) otherwise.
     */
    public static Optional<Bitmap> createArcPhotoWithScale(Bitmap bitmap, boolean isDetail, int count, int position) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return Optional.empty();
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path path = new Path();
        RectF oval = new RectF(0, 0, size, size);
        if (count <= 1) {
            path.addOval(oval, Path.Direction.CW);
        } else {
            float sweep = count == 2 || (count == 3 && position == 0) ? 180f : 90f;
            float start = count == 2 ? 90f + 180f * position : count == 3 && position == 0 ? 90f
                    : count == 3 ? 90f * position + 180f : 90f * position - 90f;
            path.moveTo(size / 2f, size / 2f);
            path.arcTo(oval, start, sweep);
            path.close();
        }
        canvas.drawPath(path, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return Optional.of(out);
    }
}
