package com.android.mail.ui;

/** A screen that offers help; the help shown depends on the screen. */
public interface HelpCallback {
}
