package com.android.mail.ui;

import com.android.mail.providers.Folder;

/** Told when loading a folder fails. */
public interface ErrorListener {
    void onError(Folder folder, boolean replaceToast);
}
