/*
 * Creates two birthday dialogs on one host activity, each with its own recording callback, and
 * checks that cancelling the shown one reports only to its own callback. It then shows the second,
 * recreates the host, and checks that the dialog the fragment manager restores, which has no
 * callback, is removed. The main looper is idled after each show and each recreate because
 * fragment transactions commit on it.
 */
package com.huawei.hms.network.networkkit.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The birthday picker that hosted-mail sign-up shows when the account has no birthday. */
@RunWith(RobolectricTestRunner.class)
public class BirthdayDialogFragmentTest {
    @Test
    public void eachDialogAnswersItsOwnCallbackAndIsNotRestoredWithoutIt() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        List<String> answers = new ArrayList<>();
        BirthdayDialogFragment first = BirthdayDialogFragment.newInstance(host.get(), "1", "CN", "app", "token",
                callback(answers, "first"));
        BirthdayDialogFragment second = BirthdayDialogFragment.newInstance(host.get(), "2", "GB", "app", "token",
                callback(answers, "second"));
        first.show(host.get().getFragmentManager(), "TAG_BIRTHDAY_DLG");
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        ArrayList<View> cancel = new ArrayList<>();
        // The Cancel button is found by its shown text in the dialog window's view tree.
        first.getDialog().getWindow().getDecorView().findViewsWithText(cancel, "Cancel", View.FIND_VIEWS_WITH_TEXT);
        cancel.get(0).performClick();
        // Only the first dialog's callback answered, with the value 0; the second, not yet shown,
        // recorded nothing.
        assertEquals("[first 0]", answers.toString());

        // Restored after the host is recreated, the dialog has no callback to answer, so it is closed.
        second.show(host.get().getFragmentManager(), "TAG_BIRTHDAY_DLG");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        host.recreate();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // No fragment remains under the tag once the host has been recreated.
        assertNull(host.get().getFragmentManager().findFragmentByTag("TAG_BIRTHDAY_DLG"));
    }

    /**
     * Records the dialog's name with whatever value arrives, on success and failure alike, so the
     * list shows which dialog answered rather than how.
     */
    private static ResultCallback<Object> callback(List<String> answers, String name) {
        return new ResultCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                answers.add(name + " " + result);
            }

            @Override
            public void onFailure(Object error) {
                answers.add(name + " " + error);
            }
        };
    }
}
