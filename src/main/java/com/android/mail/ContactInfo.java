package com.android.mail;

import android.graphics.Bitmap;
import android.net.Uri;

/** Contact data for an email address: the contact's name, lookup URI and photo. */
public class ContactInfo {
    public final Uri contactUri;
    public final String name;
    public final Bitmap photo;

    public ContactInfo(Uri contactUri, String name, Bitmap photo) {
        this.contactUri = contactUri;
        this.name = name;
        this.photo = photo;
    }
}
