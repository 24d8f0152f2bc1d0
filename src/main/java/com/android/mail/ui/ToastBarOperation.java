package com.android.mail.ui;

/** An operation the toast bar offers (undo, to top). */
public class ToastBarOperation {
}
