package com.google.android.mail.common.base;

public final class StringUtil {
}
