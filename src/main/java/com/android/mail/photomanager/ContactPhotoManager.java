package com.android.mail.photomanager;

/** Loads and caches contact photos for list items. */
public class ContactPhotoManager {
}
