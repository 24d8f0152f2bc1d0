/*
 * Exposes methods to the JavaScript of a privacy WebView page. The page can ask whether to show a
 * "check more" entry, open the data privacy center activity in the system manager package, and
 * read the device brand and theme mode. The host sets mIsShowCheckMore through setIsShowCheckMore
 * before the page calls needDisplay. All methods share the Context given at construction.
 */
package com.huawei.aitranslation.privacy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.core.content.PermissionChecker;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.Locale;

public class PrivacyJsInterface {
    private static final String TAG = "PrivacyJsInterface";
    private static final String SYSTEMMANAGER_PACKAGE_NAME = "com.huawei.systemmanager";
    private static final String DATAPRIVACY_ACTIVITY_NAME =
        "com.huawei.dataprivacycenter.MainActivity";
    private static final String DATACENTER_PERMISSION =
        "com.huawei.dataprivacycenter.permission.LAUNCH_DATA_PRIVACY_CENTER";

    /**
     * False until setIsShowCheckMore is called, so needDisplay returns false by default.
     */
    private boolean mIsShowCheckMore;
    private Context mContext;

    public PrivacyJsInterface(Context context) {
        mContext = context;
    }

    /**
     * Resolves the explicit system manager component with flags 0; the result is true only when
     * that activity resolves on the device. A null context returns false.
     */
    private static boolean isDataPrivacyCenterExists(Context context) {
        boolean isExists = false;
        if (context == null) {
            LogUtils.warn(TAG, "open datacenter failed, context is null");
            return isExists;
        }
        Intent intent = new Intent();
        intent.setClassName(SYSTEMMANAGER_PACKAGE_NAME, DATAPRIVACY_ACTIVITY_NAME);
        PackageManager packageManager = context.getPackageManager();
        if(packageManager.resolveActivity(intent, 0) != null) {
            isExists = true;
        }
        return isExists;
    }

    public void setIsShowCheckMore(boolean isShowCheckMore) {
        mIsShowCheckMore = isShowCheckMore;
    }

    /**
     * True only when the host enabled the entry, the app is not in OOBE state, and the activity
     * exists. Because && short-circuits, the package lookup runs last and only when the first two
     * hold.
     */
    @JavascriptInterface
    public boolean needDisplay() {
        return mIsShowCheckMore && !Utils.isOobeState(mContext)
                && isDataPrivacyCenterExists(mContext);
    }

    /**
     * Starts the activity only when it resolves and the permission is granted to the application
     * context. Every failing case just logs, and nothing is reported back to the page.
     */
    @JavascriptInterface
    public void agreementCheckMore() {
        if (mContext == null) {
            LogUtils.error(TAG, "agreementCheckMore: context is null");
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(SYSTEMMANAGER_PACKAGE_NAME, DATAPRIVACY_ACTIVITY_NAME);
        boolean havePermission = (PermissionChecker.checkSelfPermission(
                mContext.getApplicationContext(), DATACENTER_PERMISSION) ==
                PermissionChecker.PERMISSION_GRANTED);
        if(intent.resolveActivity(mContext.getPackageManager())!=null) {
            if (havePermission) {
                Utils.safeStartActivity(mContext, intent, TAG);
            } else {
                LogUtils.error(TAG, "open dataprivacycenter activity has no permission");
            }
        } else {
            LogUtils.error(TAG, "dataprivacycenter activity not found");
        }
    }

    @JavascriptInterface
    public String getClientType() {
        // Build.BRAND, lowercased with an English locale; an empty brand gives "".
        String clientType = Build.BRAND;
        LogUtils.info(TAG, "getClientType : " + clientType);
        return TextUtils.isEmpty(clientType) ? "" : clientType.toLowerCase(Locale.ENGLISH);
    }

    @JavascriptInterface
    public String getBackgroundMode() {
        // The page receives only "black" or "white", chosen by HwUtils.isDartTheme.
        String backgroundMode = HwUtils.isDartTheme(mContext) ? "black" : "white";
        LogUtils.info(TAG, "getBackgroundMode: " + backgroundMode);
        return backgroundMode;
    }
}
