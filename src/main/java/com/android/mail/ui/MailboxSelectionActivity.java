package com.android.mail.ui;

import android.app.Activity;

/** Lets the user pick an account (for a shortcut or widget). */
public class MailboxSelectionActivity extends Activity {
}
