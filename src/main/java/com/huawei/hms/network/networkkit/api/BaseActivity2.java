package com.huawei.hms.network.networkkit.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the sign-in screen: a main-thread handler for delayed steps and whether the screen is
 * paused.
 */
public class BaseActivity2 extends PetalMailBaseActivity {
    protected final Handler uiHandler = new Handler(Looper.getMainLooper());

    protected boolean paused;

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
