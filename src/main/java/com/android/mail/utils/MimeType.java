package com.android.mail.utils;

/** MIME type helpers. */
public final class MimeType {
}
