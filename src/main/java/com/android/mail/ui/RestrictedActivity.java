package com.android.mail.ui;

/** The activity side of a controllable activity that its parts may ask about. */
public interface RestrictedActivity {
}
