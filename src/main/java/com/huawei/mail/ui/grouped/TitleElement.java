/*
 * Draws a section header row in a grouped list that shows only a title string. It uses the same
 * pattern as the file rows: inflate once, keep the TextView in a ViewHolder tag, and set the text
 * on each call. isEnabled returns false, so the header is reported as not selectable.
 */
package com.huawei.mail.ui.grouped;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;

public class TitleElement implements GroupedAdapterViewCallback {

    private String mTitle;

    public TitleElement(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public View getViewForAdapterView(LayoutInflater inflater, View convertView) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(getLayoutId(), null);
            viewHolder = new ViewHolder();
            viewHolder.mTitleView = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(viewHolder);
        } else {
            // The private ViewHolder type means a recycled file row never matches here; in that
            // case the text is not set and the given view is returned as it is.
            Object tag = convertView.getTag();
            if (tag instanceof ViewHolder) {
                viewHolder = (ViewHolder) tag;
            }
        }

        if (viewHolder != null) {
            viewHolder.mTitleView.setText(getTitle());
        } else {
            LogUtils.warn("TitleElement", "viewHolder is null");
        }

        return convertView;
    }

    public int getLayoutId() {
        return R.layout.file_list_item_title;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    private static class ViewHolder {
        TextView mTitleView;
    }
}
