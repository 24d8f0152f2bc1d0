// Stands in for the vendor's ID sign-in SDK web sign-in screen. No sign-in service is reachable
// here, so it answers as a user who has not signed in: it returns at once with RESULT_CANCELED and
// no sign-in result.
package com.huawei.hwidauth.ui;

import android.app.Activity;
import android.os.Bundle;

public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
