/*
 * Shows the permission request for a request code carried in the launching intent and routes the
 * outcome. onCreate and onNewIntent both call handleIntent, which looks up the permission set for
 * the code and asks ExchangePermissionUtils to check it. The result arrives in
 * onRequestPermissionsResult, which either hands off to the email request dialog, runs the
 * registered callback for code 301 after a full grant, or shows a blocking dialog whose button
 * kills the process. A shared set of permissions being checked is added to on restore and released
 * here on finish, on destroy and on the dialog click. The pid and permissions saved in
 * onSaveInstanceState let a restarted process restore that set.
 */
package com.android.exchange.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Process;

import com.android.baseutils.LogUtils;
import com.android.exchange.utils.ExchangePermissionUtils;
import com.android.mail.utils.CurvedSideAdaptUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.pluginresources.LanguageInstallHelper;

/**
 * This activity is responsible for checking and requesting permissions.
 */
public class ExchangePermissionCheckActivity extends Activity implements DialogInterface.OnClickListener {
    /**
     * Permissions requested for the current request code; set by handleIntent and saved in
     * onSaveInstanceState, so it stays null if no intent was handled.
     */
    private String[] mPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurvedSideAdaptUtils.setDisplaySideModeAlways(getWindow());
        // A saved state with a different pid means the process was restarted
        LogUtils.info("Exchange-->ExchangePermissionCheckActivity", "onCreate");
        if (savedInstanceState != null) {
            int oldPid = savedInstanceState.getInt("email-pid");
            String[] newPermissions = savedInstanceState.getStringArray("request-permissions");
            int newPid = Process.myPid();
            LogUtils.info("Exchange-->ExchangePermissionCheckActivity", "onCreate->savedState!="
                                         + "null---oldPid = " + oldPid + " newPid = " + newPid
                                         + "requestcode : "
                                         + savedInstanceState.getInt("requestCode"));
            // Restore only matters when the pid differs; with the same pid the shared checking set
            // still holds these permissions.
            if (oldPid != newPid) {
                if (newPermissions != null && newPermissions.length != 0) {
                    // The restore needs both a non-empty saved array and the system grant activity
                    // still on top; otherwise nothing is re-added.
                    if (ExchangePermissionUtils.isGrantPermissionActivityOnTop(this,
                            "com.android.packageinstaller",
                        "com.android.packageinstaller.permission.ui.GrantPermissionsActivity")) {
                            // the grant dialog is still showing, so mark the saved permissions as
                            // being checked again
                        ExchangePermissionUtils.addPermissionToCurrentCheckingPermission(
                                newPermissions);
                    }
                }
            }
        }

        try {
            Intent intent = getIntent();
            if (intent != null) {
                // A missing extra also reads as 0 through the default.
                int requestCode = intent.getIntExtra("requestCode", 0);
                // A request code of 0 is treated as illegal.
                if (requestCode == 0) {
                    // This call sits inside the same try block, and handleIntent still follows it
                    // in the code.
                    HwUtils.finishAffinityAndKillProcess(this);
                }
                LogUtils.info("Exchange-->ExchangePermissionCheckActivity", "onCreate-->handleIntent"
                                                                                    + "()");
                // Runtime failures from reading the intent or checking permissions, including
                // BadParcelableException, are caught below and end the activity with finish().
                handleIntent(intent);
            }
        } catch (BadParcelableException e) {
            LogUtils.error("Exchange-->ExchangePermissionCheckActivity", "onCreate, "
                                   + "BadParcelableException " + e.toString());
            finish();
        } catch (RuntimeException e) {
            LogUtils.error("Exchange-->ExchangePermissionCheckActivity", "onCreate->RuntimeException: "
                                   + e.toString());
            finish();
        } catch (Exception e) {
            LogUtils.error("Exchange-->ExchangePermissionCheckActivity", "onCreate Unkown exception");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.info("Exchange-->ExchangePermissionCheckActivity", "onResume");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.info("Exchange-->ExchangePermissionCheckActivity", "onNewIntent");
        if (intent != null) {
            LogUtils.info("Exchange-->ExchangePermissionCheckActivity", "onNewIntent-->handleIntent"
                          + "()");
            handleIntent(intent);
        }
    }

    private void handleIntent(Intent intent) {
        int requestCode = intent.getIntExtra("requestCode", 0);
        // getRequestPermissions resolves the code to its permission array, and the field is
        // overwritten on every new intent.
        mPermission = ExchangePermissionUtils.getRequestPermissions(requestCode);
        ExchangePermissionUtils.checkPermissions(this, mPermission, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtils.info("Exchange-->ExchangePermissionCheckActivity", "onRequestPermissionsResult-->reques"
                                                                + "tCode = " + requestCode);
        // An empty result array is only logged; on that path the activity is neither finished nor
        // cleaned up.
        if (permissions == null || permissions.length == 0) {
            LogUtils.warn("Exchange-->ExchangePermissionCheckActivity", "onRequestPermissionsResult-->perm"
                                                   + "issions is empty");
        } else if (!ExchangePermissionUtils.showEmailRequestDialog(this, permissions, grantResults,
                requestCode)) {
            // When showEmailRequestDialog returns true, it has taken over and the activity stays
            // open. Otherwise, for code 301 with results, a single non-granted entry is enough to
            // show the blocking dialog and return before the cleanup below.
            if (requestCode == 301
                    && grantResults != null
                    && grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        LogUtils.warn("Exchange-->ExchangePermissionCheckActivity", "onRequestPermissionsResult-->cre"
                                                                + "ateNotificationDialog");
                        createNotificationDialog();
                        return;
                    }
                }
                // Reached only when every result was granted; if no callback is registered, the
                // process is killed instead.
                ExchangePermissionUtils.PermissionCheckCallback callback = ExchangePermissionUtils.PERMISSION_CHECK_CALLBACKS.get(requestCode);
                if (callback != null) {
                    callback.onPermissionGranted();
                } else {
                    LogUtils.warn("Exchange-->ExchangePermissionCheckActivity", "onRequestPermissionsResult-->callb"
                                                                 + "ack is null, kill process");
                    HwUtils.finishAffinityAndKillProcess(this);
                }
                // The callback entry is removed after use whether or not it was found, so a later
                // request with the same code must register a new one.
                ExchangePermissionUtils.PERMISSION_CHECK_CALLBACKS.remove(Integer.valueOf(requestCode));
            }
            // Runs for every request code once the email dialog did not take over, releasing the
            // permissions and closing the activity.
            ExchangePermissionUtils.removePermissionFromCurrentCheckingPermission(permissions);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.info("Exchange-->ExchangePermissionCheckActivity", "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases mPermission here as well, covering exits that skip the result handler.
        ExchangePermissionUtils.removePermissionFromCurrentCheckingPermission(mPermission);
        LogUtils.info("Exchange-->ExchangePermissionCheckActivity", "onDestroy");
    }

    /**
     * The dialog is not cancelable, so the only way out is its button, which routes to onClick.
     */
    private void createNotificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.exchange_notification)
                .setMessage(R.string.exchage_permission_require_new)
                .setPositiveButton(R.string.single_button_ok, this)
                .setCancelable(false)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Clears the shared checking set before the next call kills the process.
        ExchangePermissionUtils.removePermissionFromCurrentCheckingPermission(mPermission);
        HwUtils.finishAffinityAndKillProcess(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The stored pid and permissions are what onCreate compares and restores after a process
        // restart.
        outState.putInt("email-pid", Process.myPid());
        outState.putStringArray("request-permissions", mPermission);
        super.onSaveInstanceState(outState);
        LogUtils.info("Exchange-->ExchangePermissionCheckActivity", "onSaveInstanceState->:pid "
                                      + Process.myPid());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resources are refreshed before super, so the new configuration sees the updated language
        // resources.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
