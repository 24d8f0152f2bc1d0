package com.android.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Context;
import android.widget.TextView;

import com.android.email.mail.GreenMailTestRunner;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.huawei.email.R;
import com.huawei.pluginresources.LanguageMgr;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The set-up wizard for a manual IMAP account: address and password, Manual setup, the server
 * settings pointing at GreenMail on loopback, Save; the wizard checks them and saves the account.
 */
@RunWith(GreenMailTestRunner.class)
public class AccountSetupWizardUiTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private GreenMail mServer;

    @Before
    public void setUp() {
        mServer = new GreenMail(new ServerSetup[] {
                ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.IMAP.dynamicPort()});
        mServer.start();
        mServer.setUser("me@example.com", "me", "right");
    }

    @After
    public void tearDown() {
        mServer.stop();
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void type(android.view.View screen, int id, String text) {
        TextView view = screen.findViewById(id);
        assertNotNull("no view " + screen.getResources().getResourceEntryName(id), view);
        view.setText(text);
    }

    @Test
    public void manualImapSetupSavesTheAccount() throws Exception {
        AccountSetupFinal wizard = Robolectric.buildActivity(AccountSetupFinal.class).setup().get();
        settle(2);
        type(wizard.getWindow().getDecorView(), R.id.account_email, "me@example.com");
        type(wizard.getWindow().getDecorView(), R.id.account_password, "right");
        wizard.findViewById(R.id.manual_setup).performClick();
        settle(4);

        Fragment content = wizard.getFragmentManager().findFragmentByTag("AccountSetupFinal.content");
        assertTrue(String.valueOf(content), content instanceof AccountSetupInOutSettingFragment);
        android.view.View screen = content.getView();
        // The address and password entered first are filled in; the server's user name is "me".
        assertEquals("right", ((TextView) screen.findViewById(R.id.account_password)).getText().toString());
        type(screen, R.id.account_username, "me");
        type(screen, R.id.account_incoming_server, "localhost");
        type(screen, R.id.account_incoming_port, String.valueOf(mServer.getImap().getPort()));
        type(screen, R.id.account_outgoing_server, "localhost");
        type(screen, R.id.account_outgoing_port, String.valueOf(mServer.getSmtp().getPort()));
        assertTrue(content.onOptionsItemSelected(new RoboMenuItem(R.id.save_setting)));

        Account account = null;
        for (int i = 0; i < 200 && account == null; i++) {
            settle(1);
            account = Account.restoreAccountWithAddress(mContext, "me@example.com");
        }
        assertNotNull("account not saved", account);
        HostAuth recv = HostAuth.restoreHostAuthWithId(mContext, account.mHostAuthKeyRecv);
        assertEquals("imap", recv.mProtocol);
        assertEquals("localhost", recv.mAddress);
        assertEquals(mServer.getImap().getPort(), recv.mPort);
        assertEquals("me", recv.mLogin);
        HostAuth send = HostAuth.restoreHostAuthWithId(mContext, account.mHostAuthKeySend);
        assertEquals("smtp", send.mProtocol);
        assertEquals(mServer.getSmtp().getPort(), send.mPort);
    }
}
