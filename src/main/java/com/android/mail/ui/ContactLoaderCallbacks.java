/*
 * Loads contact details for a set of sender addresses off the UI thread and serves them by email
 * address. setSenders must be called before the loader is created, since onCreateLoader captures
 * the set then. Each sender is looked up in the contacts provider, and the finished map replaces
 * the served one and notifies registered observers. Addresses with no contact, or whose lookup
 * fails, are absent, so getContactInfo returns null for them.
 */
package com.android.mail.ui;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.android.mail.ContactInfo;
import com.android.mail.ContactInfoSource;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Loads the contacts of a set of sender addresses and serves them as a ContactInfoSource. */
public class ContactLoaderCallbacks implements android.app.LoaderManager.LoaderCallbacks<Map<String, ContactInfo>>,
        ContactInfoSource {
    private final Context mContext;
    private final DataSetObservable mObservable = new DataSetObservable();
    private Set<String> mSenders = Collections.emptySet();
    private Map<String, ContactInfo> mContacts = Collections.emptyMap();

    public ContactLoaderCallbacks(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setSenders(Set<String> senders) {
        // The set is copied, so later changes to the caller's set do not reach a load.
        mSenders = new HashSet<>(senders);
    }

    @Override
    public ContactInfo getContactInfo(String email) {
        return mContacts.get(email);
    }

    public void registerObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    @Override
    public Loader<Map<String, ContactInfo>> onCreateLoader(int id, Bundle args) {
        // Captured here, so a later setSenders affects only a loader created after it.
        Set<String> senders = mSenders;
        return new AsyncTaskLoader<Map<String, ContactInfo>>(mContext) {
            @Override
            protected void onStartLoading() {
                // No result is cached, so every start queries the contacts again.
                forceLoad();
            }

            @Override
            public Map<String, ContactInfo> loadInBackground() {
                Map<String, ContactInfo> result = new HashMap<>();
                for (String email : senders) {
                    ContactInfo info = query(email);
                    if (info != null) {
                        result.put(email, info);
                    }
                }
                return result;
            }
        };
    }

    private ContactInfo query(String email) {
        // The email lookup URI matches contacts by address; encoding keeps the whole address in
        // one path segment.
        Uri lookup = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email));
        String[] projection = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME};
        try (Cursor c = mContext.getContentResolver().query(lookup, projection, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            // Column 0 is the contact id from the projection; column 1, read below, is the display
            // name.
            Uri contactUri = android.content.ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0));
            Bitmap photo = null;
            try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
                    mContext.getContentResolver(), contactUri)) {
                photo = in == null ? null : BitmapFactory.decodeStream(in);
            }
            return new ContactInfo(contactUri, c.getString(1), photo);
        } catch (java.io.IOException | RuntimeException e) {
            // A failed photo read or provider error drops only this sender instead of failing the
            // whole load.
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Map<String, ContactInfo>> loader, Map<String, ContactInfo> data) {
        // The served map is replaced as a whole, and observers then re-read it.
        mContacts = data;
        mObservable.notifyChanged();
    }

    @Override
    public void onLoaderReset(Loader<Map<String, ContactInfo>> loader) {
        // Clears the map without notifying observers.
        mContacts = Collections.emptyMap();
    }

}
