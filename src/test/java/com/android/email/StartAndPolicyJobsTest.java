package com.android.email;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.huawei.emailmdm.MdmAccountPolicyPreferences;
import com.huawei.pluginresources.LanguageMgr;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Work the app does in the background: after its start, and on a device-management broadcast. */
@RunWith(RobolectricTestRunner.class)
public class StartAndPolicyJobsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void forgetApplication() {
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    @Test
    public void deviceIdTaskTwoSecondsAfterStartRunsToItsEnd() {
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // The application posts the device id update two seconds after its start.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(tasks.isEmpty());
        for (Runnable task : tasks) {
            // Interrupted, the task gives up at its first wait for the Wi-Fi address.
            Thread.currentThread().interrupt();
            task.run();
            Thread.interrupted();
        }
    }

    @Test
    public void removedPolicyClearsTheForwardingLimitItSet() throws Exception {
        String address = "user@example.com";
        sendPolicy(new Intent().putExtra("PolicyName", "email-disable-forwarding")
                .putExtra("MDMName", "com.example.mdm")
                .putExtra("email_address", address).putExtra("email_forward", "true"));
        // The IMAP/POP3 entry is written after the Exchange one.
        MdmAccountPolicyPreferences imap = MdmAccountPolicyPreferences.get(mContext, address, "imap-pop3");
        waitFor(() -> !imap.isAllowEmailForwarding());
        assertFalse(MdmAccountPolicyPreferences.get(mContext, address, "eas").isAllowEmailForwarding());
        // Settings written in the background reach the disk, as when the app leaves the screen.
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");

        sendPolicy(new Intent().putExtra("PolicyName", "mdm_policy_removed")
                .putExtra("MDMName", "com.example.mdm"));
        waitFor(() -> MdmAccountPolicyPreferences.get(mContext, address, "eas").isAllowEmailForwarding());
        assertTrue(MdmAccountPolicyPreferences.get(mContext, address, "imap-pop3")
                .isAllowEmailForwarding());
    }

    private void sendPolicy(Intent policy) {
        mContext.sendBroadcast(policy.setAction("com.huawei.devicepolicy.action.POLICY_CHANGED"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
