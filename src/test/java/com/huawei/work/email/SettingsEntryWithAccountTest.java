/*
 * Checks the settings-entry action sent to the Welcome activity when an account with an inbox
 * exists. Welcome must finish and start the account settings screen. The account, its inbox and
 * the guide flag are set before the activity is built, so the launch can route straight to
 * settings.
 */
package com.huawei.work.email;

import static com.huawei.work.email.MainScreenTestSupport.addAccount;
import static com.huawei.work.email.MainScreenTestSupport.addInbox;
import static com.huawei.work.email.MainScreenTestSupport.guideSeen;
import static com.huawei.work.email.MainScreenTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.email.activity.Welcome;
import com.android.email.activity.setup.AccountSettings;
import com.android.email.activity.setup.AccountSetupFinal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** With an account, the settings entry opens the account settings, and the main screen closes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsEntryWithAccountTest {
    @Test
    public void settingsEntryWithAccountOpensAccountSettings() {
        Context context = RuntimeEnvironment.getApplication();
        addInbox(context, addAccount(context));
        guideSeen();
        // The action string selects the settings route, and setClass pins the intent to Welcome so
        // that Robolectric builds that activity.
        Intent entry = new Intent("com.android.email.activity.setup.EMAIL_SETTING_ENTRY")
                .setClass(RuntimeEnvironment.getApplication(), Welcome.class);
        Activity main = Robolectric.buildActivity(Welcome.class, entry).setup().get();
        settle();

        assertTrue(main.isFinishing());
        // The next started intent is read from the shadow, which records the launch instead of
        // running it.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(AccountSettings.class.getName(), next.getComponent().getClassName());
    }
}
