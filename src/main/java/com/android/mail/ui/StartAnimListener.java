package com.android.mail.ui;

/** Told when the star animation starts. */
public interface StartAnimListener {
    void onStarAnim();
}
