package com.android.mail.ui;

import android.os.AsyncTask;

/** Asks the provider to refresh an account's folders. */
public class AsyncRefreshTask extends AsyncTask<Void, Void, Void> {
}
