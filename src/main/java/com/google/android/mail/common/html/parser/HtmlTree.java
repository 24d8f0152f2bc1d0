package com.google.android.mail.common.html.parser;

public class HtmlTree {
}
