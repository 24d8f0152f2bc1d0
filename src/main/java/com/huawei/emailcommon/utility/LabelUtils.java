/*
 * Applies security-level labels to app files through a policy manager obtained once at class load.
 * Each public setter first checks the platform version with HwUtils.isBelow1100, then the
 * arguments. It then reads the file's current SecurityLevel label and skips the write if the file
 * already has the requested level. Results: -2 for a too-old platform, -1 for bad input or a
 * missing manager, -3 when the label is already set, otherwise the manager's own return value.
 */
package com.huawei.emailcommon.utility;

import android.content.Context;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.fileprotect.HwSfpPolicyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LabelUtils {

    /**
     * May be null; each use checks for that and returns a failure value instead of throwing.
     */
    private static HwSfpPolicyManager sPolicyManager = HwSfpPolicyManager.getDefault();

    /**
     * 设置应用数据目录下单个文件S2等级标签
     */
    public static int setLabelS2(Context context, String filePath) {
        // The version check comes before the argument check, so an old platform reports -2 even
        // for a null context.
        if (HwUtils.isBelow1100()) {
            LogUtils.warn("LabelUtils", "setLabel -> version below emui11.0");
            return -2;
        }

        if (context == null || TextUtils.isEmpty(filePath)) {
            LogUtils.warn("LabelUtils", "setLabelS2 -> context or filePath null");
            return -1;
        }
        // The read uses the caller's context, while the write below uses the credential-protected
        // context.
        String value = getLabel(context, filePath);
        if ("S2".equals(value)) {
            LogUtils.debug("LabelUtils", "setLabelS2 -> %s has set label", filePath);
            return -3;
        }

        return setLabel(getCeContext(context), filePath, "S2", 0);
    }

    /**
     * 设置应用数据目录下单个文件S3且切密钥等级为ECE等级标签
     */
    public static int setLabelS3WithECE(Context context, String filePath) {
        return setLabelS3(context, filePath, 0);
    }

    /**
     * 设置应用数据目录下单个文件S3且切密钥等级为SECE等级标签
     */
    public static int setLabelS3WithSECE(Context context, String filePath) {
        return setLabelS3(context, filePath, 1);
    }

    /**
     * 设置应用数据目录下单个文件S3等级标签
     * @param context 上下文
     * @param filePath 文件路径
     */
    public static int setOnlyLabelS3(Context context, String filePath) {
        return setLabelS3(context, filePath, 2);
    }

    /**
     * flag is passed through unchanged as the key type flag; the three public wrappers pass 0, 1
     * and 2.
     */
    private static int setLabelS3(Context context, String filePath, int flag) {
        if (HwUtils.isBelow1100()) {
            LogUtils.warn("LabelUtils", "setLabel -> version below emui11.0");
            return -2;
        }

        if (context == null || TextUtils.isEmpty(filePath)) {
            LogUtils.warn("LabelUtils", "setLabelS3 -> context or filePath null");
            return -1;
        }

        String value = getLabel(context, filePath);
        if ("S3".equals(value)) {
            LogUtils.debug("LabelUtils", "setLabelS3 -> %s has set label", filePath);
            return -3;
        }

        return setLabel(getCeContext(context), filePath, "S3", flag);
    }

    private static int setLabel(Context context, String filePath, String level, int keyTypeFlag) {
        int result = -1;
        if (sPolicyManager == null) {
            LogUtils.error("LabelUtils", "setLabel sPolicyManager null");
            return result;
        }

        // NoSuchMethodError is caught separately because it is an Error rather than an Exception;
        // it is raised when the device's manager lacks this method. Either failure leaves result
        // at -1.
        try {
            result = sPolicyManager.setLabel(context, filePath,
                    "SecurityLevel", level, keyTypeFlag);
        } catch (NoSuchMethodError e) {
            LogUtils.error("LabelUtils", "setLabel -> NoSuchMethodError");
        } catch (Exception e) {
            LogUtils.error("LabelUtils", "setLabel exception");
        }

        LogUtils.debug("LabelUtils", "%s set label return %d", filePath, result);
        return result;
    }

    private static String getLabel(Context context, String filePath) {
        // An empty result never matches "S2" or "S3", so a failed read lets the caller go on to
        // write.
        String result = "";
        if (sPolicyManager == null) {
            LogUtils.error("LabelUtils", "getLabel sPolicyManager null");
            return result;
        }

        try {
            result = sPolicyManager.getLabel(context, filePath, "SecurityLevel");
        } catch (NoSuchMethodError e) {
            LogUtils.error("LabelUtils", "getLabel -> NoSuchMethodError");
        } catch (Exception e) {
            LogUtils.error("LabelUtils", "getLabel -> Exception");
        }

        return result;
    }

    private static Context getCeContext(Context context) {
        // A device-protected context is switched to a credential-protected one before labelling.
        if (!context.isDeviceProtectedStorage()) {
            return context;
        }
        try {
            // Looked up reflectively; on any failure the original device-protected context is
            // returned and used for the write.
            Method mInstall = Context.class.getDeclaredMethod("createCredentialProtectedStorageContext");
            return (Context)mInstall.invoke(context);
        } catch (InvocationTargetException e) {
            LogUtils.error("LabelUtils", "getCeContext -> InvocationTargetException");
        } catch (Exception e) {
            LogUtils.error("LabelUtils", "getCeContext -> Exception");
        }

        return context;
    }
}
