package com.android.mail.ui;

import android.content.AsyncTaskLoader;
import android.content.Context;

/** AsyncTaskLoader that keeps its result and delivers it again on start. */
public abstract class MailAsyncTaskLoader<T> extends AsyncTaskLoader<T> {
}
