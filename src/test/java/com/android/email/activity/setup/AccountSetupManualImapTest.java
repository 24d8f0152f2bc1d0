package com.android.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Context;

import com.android.email.mail.GreenMailTestRunner;
import com.android.email.mail.Sender;
import com.android.email.mail.Store;
import com.android.emailcommon.mail.MessagingException;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The set-up wizard's last steps for a manual IMAP account (AccountSetupFinal): the servers the
 * manual screen fills in, pointing at GreenMail on loopback, pass the check that
 * AccountCheckSettingsFragment runs (incoming store, then outgoing sender), and the wizard's
 * createAccount step (AccountSettingsUtils.createAccount) saves the account. The wizard's screens
 * themselves are not driven here: its activity does not start under this build (see report).
 */
@RunWith(GreenMailTestRunner.class)
public class AccountSetupManualImapTest {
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

    @Test
    public void checkedManualImapAccountIsSaved() throws MessagingException {
        // As the wizard holds it after the address, password and manual server screens.
        SetupDataFragment setupData = new SetupDataFragment();
        setupData.setEmail("me@example.com");
        setupData.setPassword("right");
        Account account = setupData.getAccount();
        account.setEmailAddress("me@example.com");
        account.setDisplayName("me@example.com");
        HostAuth recv = account.getOrCreateHostAuthRecv(mContext);
        recv.setConnection("imap", "localhost", mServer.getImap().getPort(), HostAuth.FLAG_NONE);
        recv.setLogin("me", "right");
        setupData.setIncomingProtocol(mContext, "imap");
        AccountSetupFinal.setDefaultsForProtocol(mContext, setupData);
        HostAuth send = account.getOrCreateHostAuthSend(mContext);
        send.setConnection("smtp", "localhost", mServer.getSmtp().getPort(), HostAuth.FLAG_NONE);
        send.setLogin("me", "right");

        // The check: incoming, then outgoing.
        assertEquals(MessagingException.NO_ERROR,
                Store.getInstance(account, mContext).checkSettings().getInt("validate_result_code"));
        Sender sender = Sender.getInstance(mContext, account);
        sender.open();
        sender.close();

        assertTrue(AccountSettingsUtils.createAccount(mContext, account));

        Account saved = Account.restoreAccountWithAddress(mContext, "me@example.com");
        assertNotNull(saved);
        assertEquals(0, saved.mFlags & 0x10);
        HostAuth savedRecv = HostAuth.restoreHostAuthWithId(mContext, saved.mHostAuthKeyRecv);
        assertEquals("imap", savedRecv.mProtocol);
        assertEquals("localhost", savedRecv.mAddress);
        assertEquals(mServer.getImap().getPort(), savedRecv.mPort);
        assertEquals("me", savedRecv.mLogin);
        HostAuth savedSend = HostAuth.restoreHostAuthWithId(mContext, saved.mHostAuthKeySend);
        assertEquals("smtp", savedSend.mProtocol);
        assertEquals(mServer.getSmtp().getPort(), savedSend.mPort);
        assertEquals(1, AccountManager.get(mContext).getAccountsByType(
                mContext.getString(R.string.account_manager_type_email)).length);
    }
}
