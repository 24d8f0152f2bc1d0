package com.android.mail.browse;

import android.app.Activity;

/** Shows a message stored in an .eml file. */
public class EmlViewerActivity extends Activity {
}
