/*
 * Checks that the unencrypted-port warning keeps the value it was created with across an activity
 * recreation. The dialog is shown on a set-up activity, and the activity is recreated. Pressing
 * the positive button on the restored dialog must then add a settings-check fragment whose "mode"
 * argument equals that value.
 */
package com.android.email.activity.setup;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The unencrypted-port warning of account set-up. */
@RunWith(RobolectricTestRunner.class)
public class HwCustEncryptedPortDialogFragmentTest {
    /** The screen turns while the warning is open; "yes" still checks the settings it was shown for. */
    @Test
    public void yesAfterRecreateChecksTheShownMode() {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // take the dialog.
        ActivityController<AccountSetupFinal> controller =
                Robolectric.buildActivity(AccountSetupFinal.class).setup();
        HwCustEncryptedPortDialogFragment.newInstance(2)
                .show(controller.get().getFragmentManager(), "HwCustEncryptedPortDialogFragment");
        // show() only queues a transaction, and idling the main looper commits it, so the dialog
        // exists before the recreate.
        ShadowLooper.idleMainLooper();

        // recreate() destroys the activity and builds a new one from saved state, so the dialog
        // found below is a restored instance, not the one created above.
        AccountSetupFinal recreated = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        HwCustEncryptedPortDialogFragment warning = (HwCustEncryptedPortDialogFragment)
                recreated.getFragmentManager().findFragmentByTag("HwCustEncryptedPortDialogFragment");
        warning.onClick(warning.getDialog(), DialogInterface.BUTTON_POSITIVE);
        // The check fragment is added by a transaction, and running the pending ones lets
        // findFragmentByTag see it.
        recreated.getFragmentManager().executePendingTransactions();

        Fragment check = recreated.getFragmentManager().findFragmentByTag("AccountCheckSettingsFragment");
        // Passes only if the 2 given to newInstance reached the check fragment's "mode" argument
        // through the recreate.
        assertEquals(2, check.getArguments().getInt("mode"));
    }
}
