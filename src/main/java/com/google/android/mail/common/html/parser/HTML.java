package com.google.android.mail.common.html.parser;

public final class HTML {
}
