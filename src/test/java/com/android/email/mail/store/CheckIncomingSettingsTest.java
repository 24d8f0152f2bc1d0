/*
 * Runs the incoming-server check that a new account gets during set-up against a GreenMail server
 * on local IMAP and POP3 ports. One server with one user starts for the whole class. Each test
 * builds an unsaved Account whose receive HostAuth points at localhost, gets a store from
 * Store.getInstance and calls checkSettings, reading validate_result_code from the returned
 * Bundle. Good credentials give NO_ERROR, a closed port gives IOERROR, and a wrong password throws
 * AuthenticationFailedException instead of returning a code.
 */
package com.android.email.mail.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.android.email.mail.GreenMailTestRunner;
import com.android.email.mail.Store;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.huawei.pluginresources.LanguageMgr;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;

/** Account setup's incoming check (as AccountCheckSettingsFragment): IMAP and POP3 against GreenMail. */
@RunWith(GreenMailTestRunner.class)
public class CheckIncomingSettingsTest {
    /**
     * Shared by every test in the class; it is started once before them and stopped once after.
     */
    private static GreenMail sServer;

    @BeforeClass
    public static void startServer() {
        sServer = new GreenMail(new ServerSetup[] {
                ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.POP3.dynamicPort()});
        sServer.start();
        // Email address, login and password; the tests log in as "me" with "right" or "wrong".
        sServer.setUser("me@example.com", "me", "right");
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /** EmailApplication.onCreate runs once a process; each test here starts the application anew. */
    @After
    public void forgetApplication() {
        // Nulls LanguageMgr's static instance after every test, so no instance is carried into the
        // next one.
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    /** A new, unsaved account as the setup screens fill it in. */
    private static Bundle check(String protocol, int port, String password) throws MessagingException {
        Account account = new Account();
        account.mEmailAddress = "me@example.com";
        HostAuth recv = account.getOrCreateHostAuthRecv(RuntimeEnvironment.getApplication());
        recv.setConnection(protocol, "localhost", port, HostAuth.FLAG_NONE);
        recv.setLogin("me", password);
        // checkSettings either returns a Bundle carrying validate_result_code or throws, and both
        // outcomes go to the caller unchanged.
        return Store.getInstance(account, RuntimeEnvironment.getApplication()).checkSettings();
    }

    @Test
    public void rightSettingsPassForImapAndPop3() throws Exception {
        assertEquals(MessagingException.NO_ERROR,
                check("imap", sServer.getImap().getPort(), "right").getInt("validate_result_code"));
        assertEquals(MessagingException.NO_ERROR,
                check("pop3", sServer.getPop3().getPort(), "right").getInt("validate_result_code"));
    }

    @Test
    public void wrongPasswordIsAnAuthenticationFailure() throws Exception {
        for (String protocol : new String[] {"imap", "pop3"}) {
            // Each protocol is checked against its own GreenMail port.
            int port = protocol.equals("imap") ? sServer.getImap().getPort() : sServer.getPop3().getPort();
            try {
                // A refused login surfaces as a thrown exception, not as a result code in the
                // Bundle.
                check(protocol, port, "wrong");
                fail(protocol + " login with a wrong password passed the check");
            } catch (AuthenticationFailedException e) {
                assertEquals(MessagingException.AUTHENTICATION_FAILED, e.getExceptionType());
            }
        }
    }

    @Test
    public void serverNotListeningIsAnIoError() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system, and try-with-resources closes the
        // socket at once, so nothing listens there when the check connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        for (String protocol : new String[] {"imap", "pop3"}) {
            // The protocol is the assertion message, so a failure names the store that gave the
            // wrong code.
            assertEquals(protocol, MessagingException.IOERROR,
                    check(protocol, port, "right").getInt("validate_result_code"));
        }
    }
}
