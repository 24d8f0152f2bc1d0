package com.android.mail.utils;

import android.os.AsyncTask;

/** Applies a batch of provider operations off the UI thread. */
public class ContentProviderTask {
}
