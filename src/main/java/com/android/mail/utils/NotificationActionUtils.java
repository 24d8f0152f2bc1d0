package com.android.mail.utils;

/** Undo notifications for actions taken from a notification. */
public final class NotificationActionUtils {
}
