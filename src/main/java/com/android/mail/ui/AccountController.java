package com.android.mail.ui;

/** Gives the current account to the views. */
public interface AccountController {
}
