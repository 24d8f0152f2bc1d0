/*
 * Static helpers that check runtime permissions, request the missing ones from an activity or a
 * fragment, and show PermissionReqestDialog after a denial the system will no longer prompt for.
 * Requests first pass the caller's array through getNeedReqPermissionList, which keeps only
 * non-empty permissions that are not yet granted, and are skipped when nothing remains. The
 * activity path also stops when the settings dialog is already present under
 * PERMISSION_REQ_DIALOG_TAG. After the system result, showEmailRequestDialog decides whether to
 * show that dialog. handlePermissionGranted maps a request code back to one permission and runs a
 * stored callback once that permission is held. Below API 23, permissionGranted reports every
 * permission as granted.
 */
package com.android.mail.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.os.Build;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The tool class, check user has open or grant permissions
 */
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";

    private static final String PERMISSION_REQ_DIALOG_TAG = "PermissionReqestDialogTag";

    /**
     * Request code used by the two-argument checkPermissions; getPermissionWithRequestCode maps it
     * back to READ_CONTACTS.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 103;

    /**
     * Shared fixed lists. The public getters hand out clones, so a caller's changes never reach
     * these arrays.
     */
    private static final String[] CONTACTS_PERMISSIONS_LIST = new String[] {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    private static final String[] CALENDAR_PERMISSION_LIST = new String[] {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };

    /**
     * Contacts and calendar permissions together, for Exchange sync; on E-ink devices the getter
     * returns only the calendar pair.
     */
    private static final String[] EXCHANGE_SYNC_PERMISSION_LIST = new String[] {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };

    private static final String[] CALL_CONTACTS_PERMISSIONS_LIST = new String[] {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE
    };

    private PermissionUtils() {
    }

    /**
     * Whether the permission request dialog is already added
     * @param activity
     *              context
     * @return true or false
     */
    private static boolean isPermissionRequestDialogExist(Activity activity) {
        if (activity == null) {
            return false;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager == null) {
            return false;
        }
        // Any fragment with this tag counts, whether or not it is visible. It is the same tag
        // showEmailRequestDialog uses when it adds the dialog.
        Fragment dialog = fragmentManager.findFragmentByTag(PermissionUtils.PERMISSION_REQ_DIALOG_TAG);
        if (dialog != null) {
            return true;
        } else {
            return false;
        }

    }

    public static void checkPermissionsFromSysManager(Activity activity,
            String[] needRequestPermissions, int requestCode) {
        // Delegates unchanged to the three-argument activity variant.
        checkPermissions(activity, needRequestPermissions, requestCode);
    }

     public static void checkPermissions(Activity activity, String[] needRequestPermissions) {
        checkPermissions(activity, needRequestPermissions, PermissionUtils.REQUEST_PERMISSIONS_CODE);
     }

    /**
     * Request the permissions that are not granted yet
     *
     * @param activity
     *              context
     * @param needRequestPermissions
     *              the permissions to check and request if not granted
     * @param requestCode
     *              this code will be returned in onRequestPermissionsResult(int, String[], int[])
     */
    public static void checkPermissions(Activity activity, String[] needRequestPermissions,
            int requestCode) {
        // Runtime requests exist only from API 23; below that, or with a null activity, nothing is
        // requested and the SDK level is logged.
        if (getSdkVersion() >= 23 && activity != null) {
            // While the settings dialog is present, no new system prompt is raised, so the two
            // never stack.
            if (isPermissionRequestDialogExist(activity)) {
                LogUtils.info(PermissionUtils.TAG,
                        "checkPermissions PermissionReqestDialog already Exist!!!!");
                return;
            }
            // An empty result means every listed permission is already held, so no request is
            // made.
            String[] allRequestPermissions = getNeedReqPermissionList(needRequestPermissions, activity);
            if (allRequestPermissions.length <= 0) {
                return;
            }
            requestPermissions(activity, allRequestPermissions, requestCode);
        } else {
            LogUtils.info(PermissionUtils.TAG, "SDK version " + getSdkVersion());
        }
    }

    /**
     * Request permissions from the given {@link Fragment}.
     * @param fragment The fragment invoking the permission request.
     * @param permissions Array of permissions.
     * @param requestCode Request code associated with the callback.
     */
    public static void checkPermissions(Fragment fragment, String[] permissions, int requestCode) {
        // Unlike the activity variant, this one has no SDK-level or open-dialog check. Results go
        // to the fragment's own onRequestPermissionsResult.
        if (fragment == null || permissions == null) {
            LogUtils.warn(PermissionUtils.TAG, "fragment or permissions is null");
            return;
        }
        Activity activity = fragment.getActivity();
        if (activity == null || !fragment.isAdded()) {
            LogUtils.warn(PermissionUtils.TAG, "activity is null or fragment is not added");
            return;
        }
        // Grant state is read through the host activity's application context.
        String[] requestPermissions = getNeedReqPermissionList(permissions, activity);
        if (requestPermissions.length == 0) {
            LogUtils.warn(PermissionUtils.TAG, "no permissions need to check");
            return;
        }
        try {
            // An IllegalArgumentException from the framework is logged here and not rethrown.
            fragment.requestPermissions(requestPermissions, requestCode);
        } catch (IllegalArgumentException e) {
            LogUtils.error(PermissionUtils.TAG, "failed to requestPermissions: " + e);
        }
    }

    /**
     * Keeps the input order and any duplicates, and drops null or empty entries. For example, {"",
     * READ_CONTACTS (granted), CALL_PHONE (not granted)} gives {CALL_PHONE}.
     */
    private static String[] getNeedReqPermissionList(String[] reqPermissionList, Activity activity) {
        List<String> needRequestPermissions = new ArrayList<String>();
        for (String requestPermission : reqPermissionList) {
            if (!TextUtils.isEmpty(requestPermission)) {
                if (!permissionGranted(
                        requestPermission,
                        activity.getApplicationContext())) {
                    LogUtils.debug(PermissionUtils.TAG, "add request permission "
                            + requestPermission);
                    needRequestPermissions.add(requestPermission);
                }
            }
        }
        String[] requestPermissions = new String[needRequestPermissions.size()];
        needRequestPermissions.toArray(requestPermissions);
        return requestPermissions;
    }

    /**
     * @param permissionList
     *          the list of permissions
     * @return
     *          true if all permissions are granted, otherwise false
     */
    public static boolean isPermissionListGranted(String[] permissionList, Context context) {
        // A null list counts as not granted, but an empty array returns true because the loop
        // never runs. The check stops at the first missing permission.
        if (permissionList == null) {
            LogUtils.warn(PermissionUtils.TAG, "no permissions need to check");
            return false;
        }
        for (String permission : permissionList) {
            if (!permissionGranted(permission, context)) {
                LogUtils.info(PermissionUtils.TAG, "permission not granted: " + permission);
                return false;
            }
        }
        return true;
    }

    /**
     * @param permission
     *          the permission need to check
     * @return
     *          true or false
     */
    public static boolean permissionGranted(String permission, Context context) {
        // Before API 23, permissions are granted at install, so the answer is true without any
        // check. From 23 on, an empty name or a null context gives false.
        if (getSdkVersion() < 23) {
            return true;
        } else {
            if (TextUtils.isEmpty(permission) || context == null) {
                LogUtils.warn(PermissionUtils.TAG,
                        "permissionGranted->permission is empty or context is null");
                return false;
            } else {
                // checkSelfPermission compares against PERMISSION_GRANTED; any other result means
                // false.
                return (context
                        .checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) ? false
                        : true;
            }
        }
    }

    private static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public interface InterPermissionGrantedHandler {
        void onPermissionGranted();
    }

    public interface InterPermissionHandlerSetGet {
        public InterPermissionGrantedHandler getPermissionGrantedHandler();

        public void setPermissionGrantedHandler(InterPermissionGrantedHandler grantedHandler);
    }

    /**
     * handle the case after allow app to use the permissions
     *
     * @param requestCode
     *            requestCode you specify when you checkpermissions.
     * @param handler
     *            handler is the object which listened to the onPermissionGranted action, in most
     *            cases it can be your self.
     */
    public static void handlePermissionGranted(int requestCode,
            InterPermissionHandlerSetGet handler) {
        // The request code chooses the single permission to verify (200, 201, 103 or 212). Any
        // other code gives an empty string, and nothing happens.
        String requestPermission = getPermissionWithRequestCode(requestCode);
        if (!TextUtils.isEmpty(requestPermission)) {
            // The handler must itself be a Context, such as an activity implementing the
            // interface, because it supplies the context for the check. Otherwise the method
            // returns silently.
            if (!(handler instanceof Context)) {
                return;
            }

            if (isPermissionListGranted(new String[] {
                    requestPermission
            }, (Context) handler)) {
                // The callback runs at most once; it is cleared right after, so a later grant
                // result does not run it again.
                if (handler.getPermissionGrantedHandler() != null) {
                    handler.getPermissionGrantedHandler().onPermissionGranted();
                    handler.setPermissionGrantedHandler(null);
                }
            }
        }
    }

    public static boolean permissionWriteSdCardGranted(Context context) {
        // When external storage is sandboxed, write access is reported as granted without checking
        // the permission.
        if (HwUtils.isExternalStorageSandboxed()) {
            return true;
        }
        return permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE,context);
    }

    private static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        try {
            // Results arrive in the activity's onRequestPermissionsResult with the same request
            // code.
            activity.requestPermissions(permissions, requestCode);
        } catch (IllegalArgumentException e) {
            LogUtils.error(PermissionUtils.TAG, "failed to requestPermissions with Exception ", e);
        }
    }

    /**
     * show permissions request dialog
     *
     * @param activity
     * @param permissions
     * @param grantResults
     *
     * @return true if need request permissions
     */
    public static boolean showEmailRequestDialog(Activity activity, String permissions[],
            int[] grantResults) {
        // Meant to receive the arrays passed to onRequestPermissionsResult. Returns true only when
        // the settings dialog was shown.
        if (activity == null) {
            LogUtils.warn(PermissionUtils.TAG,
                    "showEmailRequestDialogIfNeed activity is illegal!");
            return false;
        }
        // Recomputed from the current grant state, so the dialog lists every permission in the
        // array that is still missing, not only the ones denied in this result.
        String[] needRequestPermissions = getNeedReqPermissionList(permissions, activity);
        if (needRequestPermissions.length <= 0) {
            return false;
        }
        boolean needShowRequestPermission = false;
        // The dialog is needed only when some denied permission has no rationale to show, which
        // the system reports after "don't ask again". For example, grantResults {GRANTED, DENIED}
        // with no rationale for the second shows the dialog, while a denial that still has a
        // rationale shows nothing.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // permissions and grantResults are paired by index, as in the system callback.
                boolean shouldShow = activity.shouldShowRequestPermissionRationale(permissions[i]);
                if (!shouldShow) {
                    needShowRequestPermission = true;
                    break;
                }
            }
        }
        if (needShowRequestPermission) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            if (fragmentManager != null) {
                PermissionReqestDialog permissionDialog = PermissionReqestDialog
                        .newInstance(needRequestPermissions);
                LogUtils.warn(PermissionUtils.TAG,
                        "showEmailRequestDialogIfNeed PermissionReqestDialog show");
                // Added under the tag that isPermissionRequestDialogExist looks for, which blocks
                // further activity-level requests while it is present.
                HwUtils.showFragment(fragmentManager, permissionDialog,
                        PERMISSION_REQ_DIALOG_TAG);
                return true;
            } else {
                LogUtils.warn(PermissionUtils.TAG,
                        "showEmailRequestDialogIfNeed FragmentManager not find ");
                return false;
            }

        }
        return false;
    }

    public static boolean isContactsPermissionGranted(Context context) {
        // Checks the full contacts pair directly, ignoring the E-ink rule that
        // getContactsPermissionsList applies.
        return isPermissionListGranted(CONTACTS_PERMISSIONS_LIST, context);
    }

    public static String[] getContactsPermissionsList() {
        // On E-ink devices the list is empty, so callers request and check nothing.
        return HwUtils.isEink() ? new String[0] : CONTACTS_PERMISSIONS_LIST.clone();
    }

    public static String[] getCalendarPermissionList() {
        return CALENDAR_PERMISSION_LIST.clone();
    }

    public static String[] getExchangeSyncPermissionList() {
        // On E-ink devices only the calendar pair is requested for Exchange sync.
        return HwUtils.isEink() ? getCalendarPermissionList() : EXCHANGE_SYNC_PERMISSION_LIST.clone();
    }

    public static String[] getCallContactsPermissionsList() {
        // Same E-ink rule as the contacts list: an empty array there, otherwise a copy of
        // READ_CONTACTS and CALL_PHONE.
        return HwUtils.isEink() ? new String[0] : CALL_CONTACTS_PERMISSIONS_LIST.clone();
    }

    /**
     * Returns "" when the context or group name is missing, the group is unknown to
     * PackageManager, or its label is empty. PermissionReqestDialog treats "" as "use the app's
     * own string".
     */
    public static String getPermissionGroupName(Context context, String permissionGroup) {
        if (context == null || TextUtils.isEmpty(permissionGroup)){
            return "";
        }
        PermissionGroupInfo permissionGroupInfo = null;
        try {
            permissionGroupInfo = context.getPackageManager().getPermissionGroupInfo(
                    permissionGroup, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error(TAG, "getPermissionGroupName -> PackageManager.NameNotFoundException");
        }
        CharSequence label = null;
        if (permissionGroupInfo != null) {
            label = permissionGroupInfo.loadLabel(context.getPackageManager());
        }
        if (label != null && label.length() > 0) {
            return label.toString();
        }
        return "";
    }

    /**
     * Reverse mapping used by handlePermissionGranted: both the default code 103 and 212 map to
     * READ_CONTACTS, and unknown codes give "".
     */
    private static String getPermissionWithRequestCode(int requestCode) {
        if (requestCode == 200) {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        } else if (requestCode == 201) {
            return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else if (requestCode == REQUEST_PERMISSIONS_CODE) {
            return Manifest.permission.READ_CONTACTS;
        } else if (requestCode == 212) {
            return Manifest.permission.READ_CONTACTS;
        }
        return "";
    }
}
