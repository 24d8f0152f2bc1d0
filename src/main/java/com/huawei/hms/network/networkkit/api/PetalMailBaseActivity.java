package com.huawei.hms.network.networkkit.api;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

import com.huawei.petalmail.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the hosted-mail sign-up screens: a loading indicator, dialogs that are dismissed
 * together, system bar colors and the keyboard.
 */
public class PetalMailBaseActivity extends Activity {
    private ProgressDialog loadingDialog;

    private final List<Dialog> managedDialogs = new ArrayList<>();

    public void showLoading() {
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this, UiUtil.getDialogThemeId(this));
            loadingDialog.setMessage(getString(R.string.petal_mail_common_loading));
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Keeps the dialog so that cleanUpAllDialogs dismisses it.
     */
    public void addManagedDialog(Dialog dialog) {
        if (dialog != null) {
            managedDialogs.add(dialog);
        }
    }

    public void cleanUpAllDialogs() {
        for (Dialog dialog : managedDialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        managedDialogs.clear();
    }

    /**
     * Puts the root view below the status bar and colors the status and navigation bars.
     */
    public void setUpSystemBars(int rootViewId, int statusBarColorRes, int navigationBarColorRes) {
        View root = findViewById(rootViewId);
        if (root != null) {
            UiUtil.applyTopPadding(this, root, statusBarColorRes);
        } else {
            UiUtil.setStatusBarColor(this, statusBarColorRes);
        }
        UiUtil.setNavigationBarColor(this, navigationBarColorRes);
    }

    /**
     * Lets the screen draw into the display cutout.
     */
    public void setLayoutInDisplayCutout() {
        UiUtil.setLayoutInDisplayCutout(this);
    }

    /**
     * Hides the soft keyboard.
     */
    public void hideSoftKeyboard() {
        View focus = getCurrentFocus();
        View view = focus != null ? focus : getWindow().getDecorView();
        UiUtil.hideSoftInput(this, view.getWindowToken());
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        cleanUpAllDialogs();
        super.onDestroy();
    }
}
