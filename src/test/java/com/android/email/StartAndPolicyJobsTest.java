/*
 * Tests the work the application starts on its own: a delayed job after start-up, the receiver for
 * device-policy broadcasts, the demo-device restore and the clearing of cached encrypted mail.
 * Robolectric runs each test on the main thread, so the tests move the main looper forward by
 * hand. Work that ends on other threads is checked with waitFor, which polls a condition. A static
 * language-manager instance is reset after each test, because static fields outlive the per-test
 * application.
 */
package com.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.os.Process;

import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.email.utils.DemoUtil;
import com.huawei.emailcommon.utility.HwUtils;

import com.huawei.emailmdm.MdmAccountPolicyPreferences;
import com.huawei.pluginresources.LanguageMgr;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** Work the app does in the background: after its start, and on a device-management broadcast. */
@RunWith(RobolectricTestRunner.class)
public class StartAndPolicyJobsTest {
    /**
     * The application Robolectric built for this test; its onCreate has already run, so its
     * start-up jobs are already posted.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void forgetApplication() {
        // Without this, the next test would reuse the instance this test's application left in the
        // static field.
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    @Test
    public void deviceIdTaskTwoSecondsAfterStartRunsToItsEnd() {
        List<Runnable> tasks = new ArrayList<>();
        // Queues each AsyncTask runnable instead of running it, so the test chooses when each one
        // runs and on which thread.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // The application posts the device id update two seconds after its start.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Empty means the two-second post did not run, or did not go through an AsyncTask.
        assertFalse(tasks.isEmpty());
        for (Runnable task : tasks) {
            // Interrupted, the task gives up at its first wait for the Wi-Fi address.
            Thread.currentThread().interrupt();
            task.run();
            // Clears the interrupt flag so it does not leak into the next task or into later waits
            // on this thread, which would throw InterruptedException.
            Thread.interrupted();
        }
    }

    @Test
    public void removedPolicyClearsTheForwardingLimitItSet() throws Exception {
        String address = "user@example.com";
        // The receiver only starts the writes; they finish off the main thread, hence the waits
        // that follow.
        sendPolicy(new Intent().putExtra("PolicyName", "email-disable-forwarding")
                .putExtra("MDMName", "com.example.mdm")
                .putExtra("email_address", address).putExtra("email_forward", "true"));
        // The IMAP/POP3 entry is written after the Exchange one.
        MdmAccountPolicyPreferences imap = MdmAccountPolicyPreferences.get(mContext, address, "imap-pop3");
        // Waiting on the entry written last means the Exchange entry is already written, so it can
        // be asserted at once.
        waitFor(() -> !imap.isAllowEmailForwarding());
        assertFalse(MdmAccountPolicyPreferences.get(mContext, address, "eas").isAllowEmailForwarding());
        // Settings written in the background reach the disk, as when the app leaves the screen.
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");

        // The removal names only the management app, not the address, so it must find on its own
        // the entries that app set.
        sendPolicy(new Intent().putExtra("PolicyName", "mdm_policy_removed")
                .putExtra("MDMName", "com.example.mdm"));
        // The removal clears the entries in the order their files are listed.
        waitFor(() -> MdmAccountPolicyPreferences.get(mContext, address, "eas").isAllowEmailForwarding()
                && MdmAccountPolicyPreferences.get(mContext, address, "imap-pop3").isAllowEmailForwarding());
    }

    @Test
    public void retailDemoRestoreEndsTheAppAndTheNextStartRestoresThePresetMailbox() throws Exception {
        ShadowSystemProperties.override("ro.hw.vendor", "demo");
        // The preset mailbox the demo device keeps: the provider's databases with one account.
        File dir = HwUtils.getExternalDir();
        // Built with the provider's own helpers so that the tables match what the provider opens
        // later.
        SQLiteOpenHelper preset = presetHelper("DatabaseHelper", "preset.db");
        HostAuth recv = new HostAuth();
        recv.mProtocol = "imap";
        recv.mAddress = "localhost";
        Account account = new Account();
        account.mEmailAddress = "demo@example.com";
        account.mDisplayName = "demo@example.com";
        // insert returns the new row id, which links the account row to its receive HostAuth row.
        account.mHostAuthKeyRecv = preset.getWritableDatabase().insert("HostAuth", null, recv.toContentValues());
        preset.getWritableDatabase().insert("Account", null, account.toContentValues());
        // Closed before the rename so that no open handle is left on the moved file.
        preset.close();
        // The body database only has to exist with its tables; it stays empty.
        presetHelper("BodyDatabaseHelper", "presetBody.db").getWritableDatabase().close();
        // renameTo reports failure with false rather than an exception, so the result is asserted.
        assertTrue(mContext.getDatabasePath("preset.db").renameTo(new File(dir, "imap_demo_en_EmailProvider.db")));
        assertTrue(mContext.getDatabasePath("presetBody.db").renameTo(new File(dir, "imap_demo_en_EmailProviderBody.db")));

        // The retail assistant's broadcast ends the app, so that its next start restores.
        mContext.sendBroadcast(new Intent("com.huawei.retail.assistant.RECOVERY_STATUS_CHANGED"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Clears the record so that the later check sees only the second broadcast.
        ShadowProcess.clearKilledProcesses();

        // The next start: the provider opens the preset databases, and their account is the
        // system's and a preset one.
        Robolectric.setupContentProvider(EmailProvider.class, "com.android.email.provider");
        assertNotNull(Account.restoreAccountWithAddress(mContext, "demo@example.com"));
        assertTrue(DemoUtil.isPresetAccount(mContext, "demo@example.com"));
        // The system account appears asynchronously, so it is polled.
        waitFor(() -> AccountManager.get(mContext).getAccountsByType("com.android.email").length == 1);
        // Restored, the app stays on at the next broadcast.
        mContext.sendBroadcast(new Intent("com.huawei.retail.assistant.RECOVERY_STATUS_CHANGED"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void encryptedMailCacheIsClearedPastAMailWhoseMailboxIsGone() throws Exception {
        // No mailbox row has id 999, so this message's mailbox key points at nothing. It is saved
        // first, so a clear that stopped at it would leave the inbox mail untouched.
        encryptedMail(999L); // its mailbox was deleted
        Mailbox inbox = new Mailbox();
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.save(mContext);
        EmailContent.Message mail = encryptedMail(inbox.mId);
        // As on every start of the app.
        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication(), "clearAllEncryptMessageCache");
        // The clear empties the HTML body; a null body here would throw and fail the wait.
        waitFor(() -> "".equals(EmailContent.Body.restoreBodyWithMessageId(mContext, mail.mId).mHtmlContent));
    }

    /**
     * The message is saved first because saving assigns the mId that the body's message key needs.
     */
    private EmailContent.Message encryptedMail(long mailboxId) {
        EmailContent.Message mail = new EmailContent.Message();
        mail.mMailboxKey = mailboxId;
        mail.mSecurity = 0x11; // S/MIME, encrypted
        mail.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
        mail.save(mContext);
        EmailContent.Body body = new EmailContent.Body();
        body.mMessageKey = mail.mId;
        body.mHtmlContent = "<p>secret</p>";
        body.save(mContext);
        return mail;
    }

    /**
     * Loads a nested class of the provider's DBHelper by name and builds it through its (Context,
     * file name) constructor. The file name decides which database file under the app's database
     * path it opens.
     */
    private SQLiteOpenHelper presetHelper(String name, String file) throws Exception {
        return ReflectionHelpers.callConstructor(
                (Class<SQLiteOpenHelper>) Class.forName("com.android.email.provider.DBHelper$" + name),
                ReflectionHelpers.ClassParameter.from(Context.class, mContext),
                ReflectionHelpers.ClassParameter.from(String.class, file));
    }

    /**
     * Adds the policy-change action and idles the main looper, so the registered receiver runs
     * before the method returns.
     */
    private void sendPolicy(Intent policy) {
        mContext.sendBroadcast(policy.setAction("com.huawei.devicepolicy.action.POLICY_CHANGED"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks up to 100 times, 50 ms apart (about 5 s), with no sleep if the condition already
     * holds. The last assert checks once more, so a condition that becomes true during the final
     * sleep still passes.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
