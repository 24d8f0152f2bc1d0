/*
 * Default module callbacks for instance state and multi-window changes; each one does nothing
 * unless it is overridden.
 */
package com.huawei.work.activity;

import android.os.Bundle;

public class ModuleTemplate implements ModuleInterface {

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
    }
}
