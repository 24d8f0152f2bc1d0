/*
 * Checks and requests the runtime contacts and calendar permissions used by Exchange. Each of
 * three request codes maps to a fixed permission list. startPermisssionCheckActivity launches
 * ExchangePermissionCheckActivity with a request code and stores the caller's callback under that
 * code in a shared static map. checkPermissions asks the system only for the permissions not yet
 * granted, and records the whole list in a static list of permissions under check;
 * removePermissionFromCurrentCheckingPermission clears entries from it. That list, together with a
 * check of which screen is on top, stops the same request from being launched twice.
 * showEmailRequestDialog follows up denials that the system will no longer prompt for.
 */
package com.android.exchange.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.android.exchange.activity.ExchangePermissionCheckActivity;
import com.android.mail.utils.PermissionReqestDialog;
import com.android.mail.utils.Utils;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExchangePermissionUtils {
    /**
     * Used for request code 301; it is the contacts list and the calendar list below combined.
     */
    public static final String[] ACCOUNT_TYPE_CHANGE_PERMISSION_LIST = {"android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS", "android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR"};

    public static final String[] CONTACTS_PERMISSION_LIST = {"android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS"};

    public static final String[] CALENDAR_PERMISSION_LIST = {"android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR"};

    /**
     * Callbacks registered by startPermisssionCheckActivity, keyed by request code. A later
     * registration for the same code replaces the earlier one, and a null callback is stored as
     * given. The map itself is not synchronized; the write shown happens under the class lock.
     */
    public static final HashMap<Integer, PermissionCheckCallback> PERMISSION_CHECK_CALLBACKS = new HashMap<>();

    private static final String TAG = "Exchange-->ExchangePermissionUtils";

    /**
     * getRequestPermissions maps these three codes to the three lists above.
     */
    private static final int EXCHANGE_ACCOUNT_TYPE_CHANGE_PERMISSION_CODE = 301;

    private static final int EXCHANGE_CONTACTS_PERMISSION_REQUEST = 302;

    private static final int EXCHANGE_CALENDAR_PERMISSION_REQUEST = 303;

    /**
     * Permissions with a request in progress. The add method keeps it free of duplicates. Every
     * method that touches it is static synchronized, so access is guarded by the class lock.
     */
    private static ArrayList<String> sCurrentCheckingPermission = new ArrayList<>();

    private ExchangePermissionUtils() {
    }

    /**
     * If nothing is left to ask, the host activity is finished at once, so the caller is expected
     * to be a screen that exists only to request. The full input array is recorded, not just the
     * subset that is requested. For example, with CONTACTS_PERMISSION_LIST where READ is granted
     * and WRITE is not, only WRITE is requested, but both are recorded.
     */
    public static void checkPermissions(Activity activity, String[] permissions, int requestCode) {
        if (activity == null) {
            LogUtils.warn(TAG, "checkPermissions-> activity == null direct return");
            return;
        }
        if (permissions == null) {
            LogUtils.warn(TAG, "checkPermissions-> permissions == null direct return");
            return;
        }
        String[] requestPermissions = ExchangePermissionUtils.getNeedReqPermissionList(permissions, activity);
        if (requestPermissions.length <= 0) {
            LogUtils.warn(TAG, "checkPermissions needRequestPermissions.length <= 0");
            activity.finish();
            return;
        }
        // The permissions are recorded before the system request is made, so a concurrent
        // startPermisssionCheckActivity already sees them as in progress.
        addPermissionToCurrentCheckingPermission(permissions);
        LogUtils.info(TAG, "checkPermissions requestPermissions--->requestCode = " + requestCode);
        requestPermissions(activity, requestPermissions, requestCode);
    }

    /**
     * Null or empty entries are skipped and input order is kept; the result is an empty array,
     * never null, when everything is granted.
     */
    private static String[] getNeedReqPermissionList(String[] curPermissions, Activity activity) {
        List<String> needAskPermissionList = new ArrayList<>();
        for (String permission: curPermissions) {
            if (TextUtils.isEmpty(permission)) {
                continue;
            }
            if (!permissionGranted(permission, activity.getApplicationContext())) {
                LogUtils.debug(TAG, "add request permission " + permission);
                needAskPermissionList.add(permission);
            }
        }
        return needAskPermissionList.toArray(new String[needAskPermissionList.size()]);
    }

    /**
     * An IllegalArgumentException is only logged, so no request happens, yet the permissions
     * recorded by checkPermissions remain in the checking list.
     */
    private static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        try {
            activity.requestPermissions(permissions, requestCode);
        } catch (IllegalArgumentException e) {
            LogUtils.error(TAG, "failed to requestPermissions with Exception ", e.toString());
        }
    }

    /**
     * A null context or an empty permission counts as not granted.
     */
    public static boolean permissionGranted(String permission, Context context) {
        if (context == null || TextUtils.isEmpty(permission)) {
            LogUtils.warn(TAG, "permissionGranted-> context is null or permission is empty");
            return false;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A null or empty list, or API level below 23 where runtime permissions do not exist, counts
     * as granted. Otherwise the first ungranted entry returns false; a null context makes any
     * non-empty list fail.
     */
    public static boolean permissionsgranted(String[] permissionList, Context context) {
        if (permissionList == null || permissionList.length == 0 || getSdkVersion() < 23) {
            return true;
        }
        for (String permission : permissionList) {
            if (!ExchangePermissionUtils.permissionGranted(permission, context)) {
                return false;
            }
        }
        return true;
    }

    private static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Entries not in the list are ignored. ArrayList.remove(Object) removes only the first match,
     * which is enough because entries are never duplicated.
     */
    public static synchronized void removePermissionFromCurrentCheckingPermission(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            LogUtils.warn(TAG, "removePermissionFromCurrentCheckingPermission --->permissions is empty ");
            return;
        }
        if (sCurrentCheckingPermission == null || sCurrentCheckingPermission.size() == 0) {
            LogUtils.warn(TAG, "removePermissionFromCurrentCheckingPermission --->sCurrentCheckingPermission is empty ");
            return;
        }
        for (String permission : permissions) {
            if (sCurrentCheckingPermission.contains(permission)) {
                LogUtils.info(TAG, "removePermissionFromCurrentCheckingPermission --->remove permission = "
                        + permission);
                sCurrentCheckingPermission.remove(permission);
            }
        }
    }

    /**
     * Adds only entries not already present, so the list behaves as an ordered set.
     */
    public static synchronized void addPermissionToCurrentCheckingPermission(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            LogUtils.warn(TAG, "addPermissionToCurrentCheckingPermission --->permissions is empty ");
            return;
        }
        for (String permission : permissions) {
            if (!sCurrentCheckingPermission.contains(permission)) {
                LogUtils.info(TAG, "addPermissionToCurrentCheckingPermission --->add permission = " + permission);
                sCurrentCheckingPermission.add(permission);
            }
        }
    }

    /**
     * True only if every given permission is listed. A null or empty input also yields true, so an
     * unknown request code (null from getRequestPermissions) passes this half of the duplicate
     * check.
     */
    private static synchronized boolean isExistInCurrentCheckingPermission(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            LogUtils.warn(TAG, "isExistInCurrentCheckingPermission --->permissions is empty ");
            return true;
        }
        for (String permission : permissions) {
            if (!sCurrentCheckingPermission.contains(permission)) {
                LogUtils.info(TAG, "sCurrentCheckingPermission not contains permission = " + permission);
                return false;
            }
        }
        return true;
    }

    /**
     * Order of gates: a null context, API below 23, or the app in the background ends the call
     * before any launch. In the background, code 301 ends this app's own process, while other
     * codes just return. Then the duplicate check runs, then the launch, and finally the callback
     * is registered. All of this runs under the class lock.
     */
    public static synchronized void startPermisssionCheckActivity(Context context, int requestCode,
            PermissionCheckCallback callback) {
        LogUtils.info(TAG, "startPermisssionCheckActivity requestCode = " + requestCode);
        if (context == null) {
            LogUtils.warn(TAG, "startPermisssionCheckActivity" + "->context == null direct return");
            return;
        }
        if (getSdkVersion() < 23) {
            LogUtils.warn(TAG, "startPermisssionCheckActivity->version " + getSdkVersion() + " direct return");
            return;
        }
        if (!EmailApplication.isFromForeground()) {
            if (requestCode != EXCHANGE_ACCOUNT_TYPE_CHANGE_PERMISSION_CODE) {
                LogUtils.warn(TAG, "(!EXCHANGE_ACCOUNT_TYPE_CHANGE_PERMISSION_CODE) application background return");
            } else {
                LogUtils.warn(TAG, "(EXCHANGE_ACCOUNT_TYPE_CHANGE_PERMISSION_CODE) application background kill process");
                Process.killProcess(Process.myPid());
            }
            return;
        }
        // Both conditions must hold to skip. If the permissions are still listed but neither grant
        // screen is on top, a fresh check activity is launched.
        if (isExistInCurrentCheckingPermission(getRequestPermissions(requestCode))
                && ExchangePermissionUtils.isPermissionRequestOnTop(context)) {
            // Do not request again while the same permissions are still being checked.
            LogUtils.warn(TAG, "startPermisssionCheckActivity-->checkPermissions already Exist!!!!-->code = "
                    + requestCode);
            return;
        }
        Intent intent = new Intent(context, ExchangePermissionCheckActivity.class);
        // The code travels as the int extra "requestCode".
        intent.putExtra("requestCode", requestCode);
        // Started from the application context rather than the caller's context.
        Utils.safeStartActivity(HwUtils.getAppContext(), intent, TAG);
        // Registered after the launch request, whether or not the start succeeded.
        PERMISSION_CHECK_CALLBACKS.put(requestCode, callback);
    }

    /**
     * ActivityManager.getAppTasks lists only this app's own tasks. A component therefore matches
     * only when it is the top activity of one of those tasks, compared by package and class name.
     */
    public static boolean isGrantPermissionActivityOnTop(Context context, String permissionPackage,
            String permissionActivity) {
        if (context == null) {
            LogUtils.warn(TAG, "isGrantPermissionActivityOnTop-> context is null");
            return false;
        }
        ActivityManager am = null;
        // The instanceof test also rejects a null system service.
        if (context.getSystemService(Context.ACTIVITY_SERVICE) instanceof ActivityManager) {
            am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<ActivityManager.AppTask> appTaskList = am.getAppTasks();
            for (ActivityManager.AppTask appTask : appTaskList) {
                ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
                ComponentName activityComponentName = new ComponentName(permissionPackage, permissionActivity);
                if (taskInfo != null && activityComponentName.equals(taskInfo.topActivity)) {
                    LogUtils.warn(TAG, "topActivity: " + taskInfo.topActivity);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when the explanatory dialog was shown. It first recomputes what is still
     * ungranted; if nothing is, there is nothing to explain. A denial for which
     * shouldShowRequestPermissionRationale is false means the system will not prompt again. For
     * example, with permissions {READ_CONTACTS, WRITE_CONTACTS} and results {GRANTED, DENIED},
     * where WRITE has no rationale, the dialog lists WRITE_CONTACTS.
     */
    public static boolean showEmailRequestDialog(Activity activity, String[] permissions,
            int[] grantResults, int requestCode) {
        if (activity == null) {
            LogUtils.warn(TAG, "showEmailRequestDialogIfNeed activity is illegal!");
            return false;
        }
        if (permissions == null) {
            LogUtils.warn(TAG, "showEmailRequestDialog-> permissions == null is illegal");
            return false;
        }
        String[] needDisplayPermissionList = getNeedReqPermissionList(permissions, activity);
        if (needDisplayPermissionList.length <= 0) {
            return false;
        }

        boolean noNeedNotToShowAgain = false;
        if (grantResults != null) {
            // grantResults[i] belongs to permissions[i], as in an onRequestPermissionsResult
            // callback; the first qualifying denial is enough.
            for (int index = 0; index < grantResults.length; index++) {
                if (grantResults[index] == PackageManager.PERMISSION_DENIED && !activity
                        .shouldShowRequestPermissionRationale(permissions[index])) {
                    noNeedNotToShowAgain = true;
                    break;
                }
            }
        }
        if (noNeedNotToShowAgain) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            if (fragmentManager != null) {
                PermissionReqestDialog dialog = PermissionReqestDialog.newInstance(needDisplayPermissionList);
                LogUtils.info(TAG, "showEmailRequestDialogIfNeed PermissionReqestDialog show");
                HwUtils.showFragment(fragmentManager, dialog, "CalendarPermissionReqestDialogTag");
                // For code 301 only, the dialog is told to end the app when it is cancelled; the
                // flag is set after the fragment is shown.
                if (requestCode == EXCHANGE_ACCOUNT_TYPE_CHANGE_PERMISSION_CODE) {
                    dialog.setKillSelfFlagWhenCancelDialog(true);
                }
                return true;
            } else {
                LogUtils.warn(TAG, "showEmailRequestDialogIfNeed FragmentManager not find ");
            }
        }
        return false;
    }

    /**
     * Matches the system permission grant screen or this app's own check activity.
     */
    private static boolean isPermissionRequestOnTop(Context context) {
        // Either the system grant dialog or our own check activity is on top.
        return ExchangePermissionUtils.isGrantPermissionActivityOnTop(context, "com.android.packageinstaller",
                "com.android.packageinstaller.permission.ui.GrantPermissionsActivity") || ExchangePermissionUtils
                .isGrantPermissionActivityOnTop(context, HwUtils.getEmailPackageName(),
                        "com.android.exchange.activity.ExchangePermissionCheckActivity");
    }

    /**
     * Unknown codes give null. The shared static arrays are returned directly, so callers must not
     * modify them.
     */
    public static String[] getRequestPermissions(int requestCode) {
        String[] requestPermissions;
        switch (requestCode) {
            case EXCHANGE_ACCOUNT_TYPE_CHANGE_PERMISSION_CODE:
                requestPermissions = ACCOUNT_TYPE_CHANGE_PERMISSION_LIST;
                break;
            case EXCHANGE_CONTACTS_PERMISSION_REQUEST:
                requestPermissions = CONTACTS_PERMISSION_LIST;
                break;
            case EXCHANGE_CALENDAR_PERMISSION_REQUEST:
                requestPermissions = CALENDAR_PERMISSION_LIST;
                break;
            default:
                requestPermissions = null;
                break;
        }
        return requestPermissions;
    }

    /**
     * Registered through startPermisssionCheckActivity and held in PERMISSION_CHECK_CALLBACKS
     * under its request code.
     */
    public interface PermissionCheckCallback {
        void onPermissionGranted();
    }
}
