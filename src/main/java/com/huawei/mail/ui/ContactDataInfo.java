/*
 * Holds a DividedImageCanvas, a callback, and two concurrent maps that cache a contact name and a
 * timestamp for each email address. reset clears the canvas and both maps and increments a
 * generation counter. A caller that saved getGeneration earlier can compare it with the current
 * value to tell that a reset has happened since.
 */
package com.huawei.mail.ui;

import android.text.TextUtils;

import com.android.mail.ui.DividedImageCanvas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the image canvas and the per-email contact name and timestamp caches.
 */
public class ContactDataInfo {
    private DividedImageCanvas mImageCanvas;

    private Map<String, String> mEmailContactNameMap = new ConcurrentHashMap<String, String>();

    private AtomicInteger mGeneration = new AtomicInteger(0);

    private volatile Map<String, Long> mEmailTimeStampMap = new ConcurrentHashMap<String, Long>();

    private ContactDataUpdateCallback mCallback;

    public ContactDataInfo(DividedImageCanvas imageCanvas,
            ContactDataUpdateCallback callback) {
        this.mImageCanvas = imageCanvas;
        this.mCallback = callback;
    }

    public void reset() {
        if (this.mImageCanvas != null) {
            this.mImageCanvas.reset();
        }
        this.mEmailContactNameMap.clear();
        this.mEmailTimeStampMap.clear();
        mGeneration.incrementAndGet();
    }

    public int getGeneration() {
        return this.mGeneration.get();
    }

    public DividedImageCanvas getImageCanvas() {
        return this.mImageCanvas;
    }

    /**
     * An empty or null email gives an empty string, while an email with nothing cached gives null.
     */
    public String getContactName(String email) {
        if (TextUtils.isEmpty(email)) {
            return "";
        } else {
            return this.mEmailContactNameMap.get(email);
        }
    }

    /**
     * Empty emails are ignored; a null contactName makes ConcurrentHashMap.put throw a
     * NullPointerException.
     */
    public void setContactName(String email, String contactName) {
        if (TextUtils.isEmpty(email)) {
            return;
        } else {
            this.mEmailContactNameMap.put(email, contactName);
        }
    }

    public interface ContactDataUpdateCallback {
        void onContactNameUpdate(String email);
    }

    public ContactDataUpdateCallback getCallback() {
        return this.mCallback;
    }

    /**
     * Returns -1 both for an empty email and for an email with no stored timestamp.
     */
    public long getTimeStamp(String email) {
        if (TextUtils.isEmpty(email)) {
            return -1;
        } else {
            Long time = this.mEmailTimeStampMap.get(email);
            return time != null ? time : -1;
        }
    }

    public void setTimeStamp(String email, long ts) {
        if (TextUtils.isEmpty(email)) {
            return;
        } else {
            this.mEmailTimeStampMap.put(email, ts);
        }
    }
}
