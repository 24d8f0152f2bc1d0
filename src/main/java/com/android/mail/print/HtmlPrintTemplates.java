package com.android.mail.print;

/** Builds the HTML of a printed conversation. */
public class HtmlPrintTemplates {
}
