package com.android.mail.ui;

/** The controller of the main activity. */
public interface ActivityController {
}
