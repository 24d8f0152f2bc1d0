package com.android.exchange.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.Tags;
import com.android.exchange.eas.EasOperation;
import com.huawei.pluginresources.LanguageMgr;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An Exchange account made as setup makes it, synced through the app's Exchange service against a
 * small ActiveSync server on this machine whose WBXML replies are written with the app's Serializer.
 * The framework's Exchange mail sync is played by the test: it hands the sync setup requested to
 * EasService.sync, through the app's EmailServiceProxy.
 */
@RunWith(RobolectricTestRunner.class)
public class EasMailSyncTest {
    private static final String POLICY_KEY = "1234567";
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer mServer;
    private volatile boolean mRefuse;

    @Before
    public void startServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/Microsoft-Server-ActiveSync", this::answer);
        mServer.start();
    }

    @After
    public void stop() {
        mServer.stop(0);
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    /** Records "method command auth policyKey syncKey" of each request and answers it. */
    private void answer(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String query = exchange.getRequestURI().getQuery();
        String command = query == null ? "" : query.replaceAll(".*Cmd=([^&]*).*", "$1");
        String syncKey = body.length == 0 ? "" : value(body, command.equals("Sync") ? Tags.SYNC_SYNC_KEY : 466);
        mRequests.add(exchange.getRequestMethod() + " " + command + " "
                + exchange.getRequestHeaders().getFirst("Authorization") + " "
                + exchange.getRequestHeaders().getFirst("X-MS-PolicyKey") + " " + syncKey);
        byte[] reply = new byte[0];
        if (mRefuse) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        if (exchange.getRequestMethod().equals("OPTIONS")) {
            exchange.getResponseHeaders().add("MS-ASProtocolVersions", "2.5,12.0,12.1,14.0,14.1");
        } else if (command.equals("FolderSync")) {
            Serializer s = new Serializer();
            s.start(470).data(460, "1").data(466, "F1").start(462).data(461, "2");
            folder(s, "1", "Inbox", 2);
            folder(s, "2", "Sent Items", 5);
            s.end().end().done();
            reply = s.toByteArray();
        } else if (command.equals("Sync")) {
            Serializer s = new Serializer();
            s.start(Tags.SYNC_SYNC).start(Tags.SYNC_COLLECTIONS).start(Tags.SYNC_COLLECTION);
            s.data(Tags.SYNC_SYNC_KEY, syncKey.equals("0") ? "S1" : "S2")
                    .data(Tags.SYNC_COLLECTION_ID, "1").data(0x0E, "1");
            if (!syncKey.equals("0")) {
                s.start(Tags.SYNC_COMMANDS);
                message(s, "1:1", "First", "Ann <ann@example.com>", "first body");
                message(s, "1:2", "Second", "Bob <bob@example.com>", "second body");
                s.end();
            }
            s.end().end().end().done();
            reply = s.toByteArray();
        }
        exchange.getResponseHeaders().add("Content-Type", "application/vnd.ms-sync.wbxml");
        exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private static void folder(Serializer s, String serverId, String name, int type) throws IOException {
        s.start(463).data(456, serverId).data(457, "0").data(455, name).data(458, Integer.toString(type)).end();
    }

    private static void message(Serializer s, String serverId, String subject, String from, String body)
            throws IOException {
        s.start(Tags.SYNC_ADD).data(Tags.SYNC_SERVER_ID, serverId).start(Tags.SYNC_APPLICATION_DATA)
                .data(152, from).data(150, "me@example.com").data(148, subject)
                .data(143, "2026-12-07T10:00:00.000Z").data(149, "0")
                .start(Tags.BASE_BODY).data(Tags.BASE_TYPE, "1").data(Tags.BASE_DATA, body).end()
                .end().end();
    }

    /** The text of the first element with the given tag in a WBXML request. */
    private static String value(byte[] wbxml, int wanted) throws IOException {
        String[] found = {null};
        new Parser(new ByteArrayInputStream(wbxml)) {
            @Override
            public boolean parse() throws IOException {
                while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
                    if (tag == wanted && found[0] == null) {
                        found[0] = getValue();
                    }
                }
                return true;
            }
        }.parse();
        return found[0];
    }

    /** Sets the account up as setup does, then syncs it through the app's Exchange service. */
    private int createAccountAndSync(Account account) throws Exception {
        account.mEmailAddress = "me@example.com";
        account.mDisplayName = "me@example.com";
        account.mSecuritySyncKey = POLICY_KEY;
        HostAuth recv = account.getOrCreateHostAuthRecv(mContext);
        recv.setConnection("eas", "localhost", mServer.getAddress().getPort(), HostAuth.FLAG_NONE);
        recv.setLogin("me", "secret");
        assertTrue(AccountSettingsUtils.createAccount(mContext, account));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(mContext, EasService.class),
                Robolectric.setupService(EasService.class).onBind(null));
        android.accounts.Account amAccount = new android.accounts.Account("me@example.com",
                "com.android.email.exchange");
        // The sync that setup asked for, run as the framework's Exchange sync would run it.
        Bundle extras = ShadowContentResolver.getStatus(amAccount, EmailContent.AUTHORITY).syncExtras;
        int[] result = new int[1];
        Thread sync = new Thread(() -> result[0] = EmailServiceUtils.getServiceForAccount(mContext, account.mId)
                .sync(account.mId, extras));
        sync.start();
        while (sync.isAlive()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            sync.join(20);
        }
        return result[0];
    }

    @Test
    public void foldersAndInboxMessagesArriveInTheProvider() throws Exception {
        Account account = new Account();
        assertEquals(EasOperation.RESULT_SUCCESS, createAccountAndSync(account));
        String auth = "Basic " + Base64.encodeToString("me:secret".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertEquals(List.of("OPTIONS  " + auth + " " + POLICY_KEY + " ",
                "POST FolderSync " + auth + " " + POLICY_KEY + " 0",
                "POST Sync " + auth + " " + POLICY_KEY + " 0",
                "POST Sync " + auth + " " + POLICY_KEY + " S1"), mRequests);

        long inboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
        assertEquals("Inbox", Mailbox.restoreMailboxWithId(mContext, inboxId).mDisplayName);
        assertEquals("S2", Mailbox.restoreMailboxWithId(mContext, inboxId).mSyncKey);
        assertTrue(Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_SENT) > 0);
        assertEquals("F1", Account.restoreAccountWithId(mContext, account.mId).mSyncKey);
        List<String> messages = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION, "mailboxKey=?",
                new String[] {Long.toString(inboxId)}, "syncServerId")) {
            while (c.moveToNext()) {
                EmailContent.Message m = new EmailContent.Message();
                m.restore(c);
                messages.add(m.mServerId + " " + m.mSubject + " " + m.mDisplayName);
            }
        }
        assertEquals(List.of("1:1 First Ann", "1:2 Second Bob"), messages);
    }

    @Test
    public void refusedCredentialsAreAnAuthenticationError() throws Exception {
        mRefuse = true;
        Account account = new Account();
        assertEquals(EasOperation.RESULT_AUTHENTICATION_ERROR, createAccountAndSync(account));
        assertEquals(1, mRequests.size());
        assertEquals(-1, Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX));
    }
}
