package com.android.mail.photomanager;

/** Caches contact names and photos by email address. */
public class PhotoManager {
}
