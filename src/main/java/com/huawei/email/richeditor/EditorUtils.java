/*
 * Opens a content picker for an openable image, limited to the gallery package named by HwUtils,
 * with the result returned to the given activity under request code 6; a null activity is only
 * logged.
 */
package com.huawei.email.richeditor;

import android.app.Activity;
import android.content.Intent;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;
import com.huawei.emailcommon.utility.HwUtils;

public class EditorUtils {
    public static void getPictureFromGallery(Activity activity) {
        if (activity == null) {
            LogUtils.warn("EditorUtils", "getPictureFromGallery: activity is null.");
            return;
        }
        Intent intent = new Intent();
        intent.setAction("android.intent.action.GET_CONTENT");
        intent.setPackage(HwUtils.getGalleryPackageName());
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("image/*");
        Utils.safeStartActivityForResult(activity, intent, 6);
    }
}
