package com.huawei.work.email;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.email.Preferences;
import com.android.email.activity.Welcome;
import com.android.email.service.ImapService;
import com.android.email.service.Pop3Service;
import com.android.email.service.PopImapSyncAdapterService;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.browse.ConversationItemView;
import com.huawei.work.activity.AllInOneActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps of the main screen tests: data saved through the app's EmailProvider, and the
 * launcher screen started once the guide has been seen. The app starts once per JVM (its
 * language package set-up refuses a second start), so each test class holds one test.
 */
public final class MainScreenTestSupport {
    private MainScreenTestSupport() {
    }

    private static HostAuth hostAuth(String protocol, int port) {
        HostAuth auth = new HostAuth();
        auth.mProtocol = protocol;
        auth.mAddress = "localhost";
        auth.mPort = port;
        auth.mLogin = "user@example.com";
        auth.mPassword = "secret";
        return auth;
    }

    static Account addAccount(Context context) {
        HostAuth recv = hostAuth("imap", 3143);
        HostAuth send = hostAuth("smtp", 3025);
        recv.save(context);
        send.save(context);
        Account account = new Account();
        account.mDisplayName = "user@example.com";
        account.mEmailAddress = "user@example.com";
        account.mSenderName = "User";
        account.mHostAuthKeyRecv = recv.mId;
        account.mHostAuthKeySend = send.mId;
        account.save(context);
        return account;
    }

    /** The account's mail syncs on its own, as on a device where sync is left on. */
    static void syncOn(Account account) {
        ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setSyncAutomatically(
                new android.accounts.Account(account.mEmailAddress, "com.android.email"),
                EmailContent.AUTHORITY, true);
    }

    static Mailbox addInbox(Context context, Account account) {
        Mailbox inbox = new Mailbox();
        inbox.mDisplayName = "Inbox";
        inbox.mServerId = "INBOX";
        inbox.mAccountKey = account.mId;
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.mParentKey = Mailbox.NO_MAILBOX;
        inbox.save(context);
        return inbox;
    }

    static EmailContent.Message addMessage(Context context, Account account, Mailbox box,
            String name, String address, String subject, long time) {
        EmailContent.Message m = new EmailContent.Message();
        m.mAccountKey = account.mId;
        m.mMailboxKey = box.mId;
        m.mMainMailboxKey = box.mId;
        m.mFrom = name + " <" + address + ">";
        m.mTo = account.mEmailAddress;
        m.mDisplayName = name;
        m.mSubject = subject;
        m.mSnippet = "Text of " + subject;
        m.mTimeStamp = time;
        m.mServerTimeStamp = time;
        m.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
        m.mServerId = String.valueOf(time);
        m.save(context);
        return m;
    }

    /** Marks the guide seen, as the guide does. */
    static void guideSeen() {
        Preferences.getPreferences(RuntimeEnvironment.getApplication()).setFirstEnterGuidePage(2);
    }

    static AllInOneActivity startMainScreen() {
        guideSeen();
        AllInOneActivity main = Robolectric.buildActivity(Welcome.class).setup().get();
        settle();
        return main;
    }

    /** Lets the background loaders and tasks finish and runs what they post to the main thread. */
    static void settle() {
        for (int i = 0; i < 40; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The conversation row drawn inside a list child, or null for tip, header and footer rows. */
    /** Taps the list row of the conversation with this subject. */
    static void openRow(EmailModuleController controller, String subject) {
        ListView listView = controller.getEmailConversationListFragment().getView()
                .findViewById(android.R.id.list);
        for (int i = 0; i < listView.getChildCount(); i++) {
            ConversationItemView item = findItem(listView.getChildAt(i));
            if (item != null && subject.equals(item.getConversation().subject)) {
                int position = listView.getFirstVisiblePosition() + i;
                listView.performItemClick(listView.getChildAt(i), position,
                        listView.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + subject);
    }

    /** Taps the item of account set-up's provider grid that is named so. */
    public static void tapSetupItem(android.app.Activity wizard, String name) {
        android.widget.GridView grid = wizard.findViewById(com.huawei.email.R.id.logo_grid_view);
        int item = 0;
        while (!name.equals(((TextView) grid.getAdapter().getView(item, null, grid)
                .findViewById(com.huawei.email.R.id.name)).getText().toString())) {
            item++;
        }
        grid.performItemClick(null, item, grid.getItemIdAtPosition(item));
    }

    static ConversationItemView findItem(View v) {
        return findView(v, ConversationItemView.class);
    }

    /** The first view of the given type under v (v itself included), or null. */
    public static <T extends View> T findView(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = findView(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The subjects of the conversation rows that the main screen's list shows. */
    public static List<String> shownSubjects(AllInOneActivity main) throws InterruptedException {
        EmailModuleController controller = main.getEmailModule().getController();
        // The account, its inbox and the inbox's mail load in the background first.
        for (int i = 0; i < 200 && (controller.getEmailConversationListFragment() == null
                || controller.getEmailConversationListFragment().getView() == null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        ListView list = controller.getEmailConversationListFragment().getView().findViewById(android.R.id.list);
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ConversationItemView item = findItem(list.getChildAt(i));
            if (item != null && item.isShown()) {
                subjects.add(item.getConversation().subject);
            }
        }
        return subjects;
    }

    /** Sets up the POP3 account me@example.com (login me, secret) on this port, then runs its syncs. */
    static void addPop3AccountAndSync(Context context, int pop3Port) throws InterruptedException {
        Account account = new Account();
        account.mEmailAddress = "me@example.com";
        account.mDisplayName = "me@example.com";
        account.getOrCreateHostAuthRecv(context).setConnection("pop3", "localhost", pop3Port, HostAuth.FLAG_NONE);
        account.getOrCreateHostAuthRecv(context).setLogin("me", "secret");
        account.getOrCreateHostAuthSend(context).setConnection("smtp", "localhost", 1, HostAuth.FLAG_NONE);
        org.junit.Assert.assertTrue(com.android.email.activity.setup.AccountSettingsUtils.createAccount(context, account));
        runRequestedSyncs(context, "me@example.com");
    }

    /**
     * Runs the POP3/IMAP syncs that were requested for the address (set-up asks for one), as the
     * sync framework does, until no new request is left.
     */
    public static void runRequestedSyncs(Context context, String address) throws InterruptedException {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ImapService.class),
                Robolectric.setupService(ImapService.class).onBind(null));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, Pop3Service.class),
                Robolectric.setupService(Pop3Service.class).onBind(null));
        android.accounts.Account amAccount = new android.accounts.Account(address, "com.android.email");
        Bundle done = null;
        for (int i = 0; i < 3; i++) {
            Bundle requested = ShadowContentResolver.getStatus(amAccount, EmailContent.AUTHORITY).syncExtras;
            // A sync's folder list makes the inbox and asks for its sync on a thread of its own.
            for (int w = 0; w < 200 && requested == done && !inboxSynced(context, address); w++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
                requested = ShadowContentResolver.getStatus(amAccount, EmailContent.AUTHORITY).syncExtras;
            }
            final Bundle extras = requested;
            if (extras == done) {
                return;
            }
            done = extras;
            Thread sync = new Thread(() -> PopImapSyncAdapterService.performSync(context, amAccount,
                    extras, new SyncResult()));
            sync.start();
            while (sync.isAlive()) {
                ShadowLooper.idleMainLooper();
                sync.join(20);
            }
        }
    }

    private static boolean inboxSynced(Context context, String address) {
        Account account = Account.restoreAccountWithAddress(context, address);
        Mailbox inbox = account == null ? null : Mailbox.restoreMailboxOfType(context, account.mId, Mailbox.TYPE_INBOX);
        return inbox != null && inbox.mSyncTime != 0;
    }

    /** The mail with the subject that reached the recipient's inbox on the GreenMail server. */
    public static jakarta.mail.internet.MimeMessage received(com.icegreen.greenmail.util.GreenMail server,
            String recipient, String subject) throws Exception {
        for (int i = 0; i < 100; i++) {
            com.icegreen.greenmail.user.GreenMailUser user = server.getUserManager().getUserByEmail(recipient);
            if (user != null) {
                for (com.icegreen.greenmail.store.StoredMessage m : server.getManagers().getImapHostManager()
                        .getInbox(user).getMessages()) {
                    if (subject.equals(m.getMimeMessage().getSubject())) {
                        return m.getMimeMessage();
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("\"" + subject + "\" did not reach " + recipient);
    }

    /**
     * The ids of the buttons shown under v without words, of the check boxes and switches with
     * neither words nor a label beside them, and of the shown input fields with neither text nor
     * hint.
     */
    static List<String> unlabelled(View v) {
        List<String> found = new ArrayList<>();
        if (v instanceof TextView && v.isShown()) {
            TextView t = (TextView) v;
            boolean field = t instanceof android.widget.EditText;
            boolean button = t instanceof android.widget.Button;
            if ((button || field) && t.getText().length() == 0
                    && (!field || TextUtils.isEmpty(t.getHint()))
                    && !((field || t instanceof android.widget.CompoundButton) && labelBeside(t))) {
                found.add((v.getId() >>> 24) == 0 ? t.getClass().getSimpleName()
                        : v.getResources().getResourceEntryName(v.getId()));
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                found.addAll(unlabelled(g.getChildAt(i)));
            }
        }
        return found;
    }

    /** Whether the row of v (its parent or the parent's parent) shows a label. */
    private static boolean labelBeside(View v) {
        ViewGroup parent = (ViewGroup) v.getParent();
        return hasLabel(parent, v) || (parent.getParent() instanceof ViewGroup
                && hasLabel((ViewGroup) parent.getParent(), v));
    }

    private static boolean hasLabel(ViewGroup row, View except) {
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child != except && child instanceof TextView && !(child instanceof android.widget.EditText)
                    && !(child instanceof android.widget.Button)
                    && child.isShown() && ((TextView) child).getText().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The texts shown under v, each in brackets. */
    static String shownTexts(View v) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            return v.isShown() && t.length() > 0 ? "[" + t + "]" : "";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                sb.append(shownTexts(g.getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
