/*
 * A DialogFragment base whose dismiss and show skip the saved-state checks. dismiss goes through
 * dismissAllowingStateLoss. show sets the framework's private mDismissed and mShownByMe fields by
 * reflection, then adds the fragment with commitAllowingStateLoss. A failure to set either field
 * is only logged and does not stop the fragment from being added. The attach, detach and destroy
 * hooks write a log line each.
 */
package com.huawei.hms.network.networkkit.api;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class BaseShowDialogFragment extends DialogFragment {
    /**
     * Used only as the prefix of the first reflection error message.
     */
    private String tag = "BaseShowDialogFragment";

    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        NetworkLogger.logInfo("BaseShowDialogFragment", "dialog is attached", true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkLogger.logInfo("BaseShowDialogFragment", "onDestroy", true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        NetworkLogger.logInfo("BaseShowDialogFragment", "dialog is detached", true);
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        this.showInternal(manager, tag);
    }

    public void showInternal(FragmentManager manager, String tag) {
        try {
            // Sets the two flags that DialogFragment.show sets before its own commit, so later
            // dismiss logic treats the fragment as shown through this path. Each field has its own
            // try block, so a missing first field does not stop the second from being set.
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                try {
                    Field field = DialogFragment.class.getDeclaredField("mDismissed");
                    field.setAccessible(true);
                    field.set(this, false);
                } catch (RuntimeException e) {
                    NetworkLogger.logError("BaseShowDialogFragment", this.tag + " RuntimeException: " + e.getClass().getSimpleName(), true);
                } catch (Exception ex) {
                    NetworkLogger.logInfo("BaseShowDialogFragment", "error = " + ex.getClass().getSimpleName(), true);
                }

                try {
                    Field allowField = DialogFragment.class.getDeclaredField("mShownByMe");
                    allowField.setAccessible(true);
                    allowField.set(this, true);
                } catch (RuntimeException e) {
                    NetworkLogger.logError("BaseShowDialogFragment", "RuntimeException: " + e.getClass().getSimpleName(), true);
                } catch (Exception ex) {
                    NetworkLogger.logInfo("BaseShowDialogFragment", "error = " + ex.getClass().getSimpleName(), true);
                }

                return new Object();
            });
        } catch (Exception e) {
            NetworkLogger.logError("BaseShowDialogFragment", "Exception: " + e.getClass().getSimpleName(), true);
        }

        // Runs whether or not reflection worked. commitAllowingStateLoss lets the add go through
        // after the host's state is saved, where a plain commit would throw.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
