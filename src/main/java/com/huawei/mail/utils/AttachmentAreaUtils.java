/*
 * Returns the pixel size of an attachment desktop icon as a two-element array holding width then
 * height, using the application context from HwUtils.
 */
package com.huawei.mail.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

public class AttachmentAreaUtils {
    /**
     * @return width,height
     */
    public static int[] setDesktopIconSize() {
        Context context = HwUtils.getAppContext();
        Resources res = context.getResources();
        int width =
                (int) context.getResources().getDimension(R.dimen.add_attchment_icon_size);
        // The size starts square at the add_attchment_icon_size dimension. When
        // Utils.isDisplayOnSelf is false, the decoded launcher icon's size replaces both values,
        // so width and height can then differ.
        int height = width;
        if(!Utils.isDisplayOnSelf(context)) {
            Bitmap icon = BitmapFactory.decodeResource(res, R.drawable.ic_launcher_icon);
            width = icon.getWidth();
            height = icon.getHeight();
        }
        return new int[]{width, height};
    }
}
