package com.android.mail.ui;

import android.app.Activity;

/** Lets the user pick a folder (for a shortcut or widget). */
public class FolderSelectionActivity extends Activity {
}
