package com.huawei.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.android.mail.utils.NotchAdapterUtils;

/**
 * the custom LinearLayout to fit screen notches
 */
public class FolderListPopWindowContainer extends LinearLayout implements NotchAdapterUtils.NotchScreenParamsBackUp {

    /**
     * FolderListPopWindowContainer
     * @param context parameter
     */
    public FolderListPopWindowContainer(Context context) {
        super(context);
    }

    /**
     * FolderListPopWindowContainer
     * @param context context
     * @param attrs attrs
     */
    public FolderListPopWindowContainer(Context context, AttributeSet attrs) {
        // Passes -1 as defStyle.
        this(context, attrs, -1);
    }

    /**
     * FolderListPopWindowContainer
     * @param context parameter
     * @param attrs parameter
     * @param defStyle parameter
     */
    public FolderListPopWindowContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getLeftPaddingBackup() {
        return 0;
    }

    @Override
    public int getRightPaddingBackup() {
        return 0;
    }

    @Override
    public View getView() {
        return this;
    }

}
