package com.android.mail.ui;

/** Receives errors of a folder load. */
public interface ErrorListener {
}
