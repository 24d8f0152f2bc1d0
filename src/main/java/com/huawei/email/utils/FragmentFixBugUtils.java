/*
 * Lets a popBackStackImmediate call go ahead after the FragmentManager's state has been saved, by
 * reflectively invoking noteStateNotSaved to clear the saved-state flag. Nothing is done when the
 * manager is null or its state is not saved, and any reflection failure is logged and ignored.
 */
package com.huawei.email.utils;

import android.app.FragmentManager;

import com.android.baseutils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FragmentFixBugUtils {
    private FragmentFixBugUtils(){

    }

    public static void fixPopBackStackImmediateBug(final FragmentManager fragmentManager){
        if (fragmentManager == null) {
            LogUtils.warn("FragmentFixBugUtils", "fixPopBackStackImmediateBug->fragmentManager is " +
                    "null");
            return;
        }
        // When state is not saved, popBackStackImmediate does not throw the state-loss
        // IllegalStateException, so no change is needed.
        if (!fragmentManager.isStateSaved()) {
            LogUtils.warn("FragmentFixBugUtils", "fixPopBackStackImmediateBug->fragmentManager " +
                    "popBackStackImmediate No exception will be reported");
            return;
        }
        try {
            // getMethod finds only public methods, inherited ones included, on the manager's
            // runtime class.
            Method noteStateNotSavedMethod = fragmentManager.getClass().getMethod
                    ("noteStateNotSaved");
            noteStateNotSavedMethod.setAccessible(true);
            noteStateNotSavedMethod.invoke(fragmentManager);
        } catch (final NoSuchMethodException e) {
            LogUtils.warn("FragmentFixBugUtils", "fixPopBackStackImmediateBug->NoSuchMethodException->", e);
        } catch (final IllegalAccessException e) {
            LogUtils.warn("FragmentFixBugUtils", "fixPopBackStackImmediateBug->IllegalAccessException->", e);
        } catch (final InvocationTargetException e) {
            LogUtils.warn("FragmentFixBugUtils", "fixPopBackStackImmediateBug->InvocationTargetException->", e);
        } catch (final RuntimeException e) {
            LogUtils.warn("FragmentFixBugUtils", "fixPopBackStackImmediateBug->RuntimeException->", e);
        }
    }
}
