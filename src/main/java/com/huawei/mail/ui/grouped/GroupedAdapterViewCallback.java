package com.huawei.mail.ui.grouped;

import android.view.LayoutInflater;
import android.view.View;

/**
 * A row in a grouped adapter that builds or rebinds its own view.
 */
public interface GroupedAdapterViewCallback {

    /**
     * construct a View and add to adapter
     *
     * @param inflater inflater
     * @param convertView convertView
     * @return View
     */
    View getViewForAdapterView(LayoutInflater inflater, View convertView);

    /**
     * enabled
     *
     * @return enabled
     */
    boolean isEnabled();
}
