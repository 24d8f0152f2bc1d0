package com.android.mail.ui;

/** An activity that may be finishing or gone. */
public interface RestrictedActivity {
}
