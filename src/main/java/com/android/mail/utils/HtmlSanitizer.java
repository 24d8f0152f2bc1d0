package com.android.mail.utils;

/** Removes scripts and unsafe markup from HTML. */
public final class HtmlSanitizer {
}
