package com.android.mail.ui;

/** Gives the help context of a screen. */
public interface HelpCallback {
}
