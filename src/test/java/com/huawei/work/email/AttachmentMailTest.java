package com.huawei.work.email;

import static com.huawei.work.email.MainScreenTestSupport.openRow;
import static com.huawei.work.email.MainScreenTestSupport.settle;
import static com.huawei.work.email.MainScreenTestSupport.shownTexts;
import static com.huawei.work.email.MainScreenTestSupport.startMainScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.email.Preferences;
import com.android.email.mail.GreenMailTestRunner;
import com.android.mail.browse.EmlViewerActivity;
import com.android.mail.browse.MessageAttachmentBar;
import com.android.mail.providers.UIProvider;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.email.R;
import com.huawei.mail.ui.HwViewMailJsBridge;
import com.huawei.mail.utils.AttachmentHelper;
import com.huawei.pluginresources.LanguageMgr;
import com.huawei.work.activity.AllInOneActivity;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * An IMAP inbox synced from GreenMail holds a plain mail and a mail with two attachments: the mail
 * with attachments opens with its attachment bars, the list comes back, and the other mail opens
 * and is starred from its view.
 */
@RunWith(GreenMailTestRunner.class)
@org.robolectric.annotation.Config(shadows = com.huawei.email.activity.ComposeSendTest.ShadowPlainSpinner.class)
public class AttachmentMailTest {
    /**
     * Used as the body of each forwarded attachment; compared byte for byte after a base64 round
     * trip, and trimmed where a part's last CRLF stays with the boundary that follows it.
     */
    private static final String ATTACHED_MAIL = "From: Carol <carol@example.com>\r\n"
            + "Subject: Forwarded\r\n\r\nthe forwarded text\r\n";

    /** A one-pixel PNG. */
    private static final String PIXEL = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    /**
     * A new server for each test, made in startServer and stopped in stopServer.
     */
    private GreenMail mServer;

    /**
     * Kept so a test can deliver a further mail after setup and before its own sync.
     */
    private GreenMailUser mUser;

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        // A device whose .eml viewer offers Reply, Reply all and Forward.
        org.robolectric.shadows.ShadowSystemProperties.override("ro.config.enable_eml_fwdreply", "true");
        // Dynamic ports let each test's server bind free ports for SMTP, IMAP and POP3.
        mServer = new GreenMail(new com.icegreen.greenmail.util.ServerSetup[] {
                ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.POP3.dynamicPort() });
        mServer.start();
        GreenMailUser user = mServer.setUser("user@example.com", "user", "secret");
        mUser = user;
        user.deliver(GreenMailUtil.newMimeMessage("From: Ann <ann@example.com>\r\n"
                + "To: user@example.com\r\nSubject: Plain note\r\n"
                + "Date: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\njust text\r\n"));
        // The Two files mail: a text body and two attached parts, a 7bit text file and an rfc822
        // mail.
        user.deliver(GreenMailUtil.newMimeMessage("From: Bob <bob@example.com>\r\n"
                + "To: user@example.com\r\nSubject: Two files\r\n"
                + "Date: Tue, 8 Dec 2026 10:00:00 +0000\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
                + "--b1\r\nContent-Type: text/plain\r\n\r\nsee the files\r\n"
                + "--b1\r\nContent-Type: text/plain; name=\"notes.txt\"\r\n"
                + "Content-Transfer-Encoding: 7bit\r\n"
                + "Content-Disposition: attachment; filename=\"notes.txt\"\r\n\r\n"
                + "plain notes\r\n"
                + "--b1\r\nContent-Type: message/rfc822; name=\"forwarded.eml\"\r\n"
                + "Content-Disposition: attachment; filename=\"forwarded.eml\"\r\n\r\n"
                + ATTACHED_MAIL
                + "--b1--\r\n"));
        // Larger than the sync's limit: stored with its text, its attachments left on the server.
        StringBuilder photo = new StringBuilder();
        // 600 lines of 56 base64 characters plus CRLF make 34,800 characters for the photo part.
        for (int i = 0; i < 600; i++) {
            photo.append("QUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVphYmNkZWZnaGlqa2xtbm9w\r\n");
        }
        // The Large files mail; its broken.bin part holds "=AAA", which can't be base64-decoded
        // because it starts with a pad character.
        user.deliver(GreenMailUtil.newMimeMessage("From: Dan <dan@example.com>\r\n"
                + "To: user@example.com\r\nSubject: Large files\r\n"
                + "Date: Wed, 9 Dec 2026 10:00:00 +0000\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b2\"\r\n\r\n"
                + "--b2\r\nContent-Type: text/plain\r\n\r\nlarge files\r\n"
                + "--b2\r\nContent-Type: message/rfc822; name=\"forwarded.eml\"\r\n"
                + "Content-Disposition: attachment; filename=\"forwarded.eml\"\r\n\r\n"
                + ATTACHED_MAIL
                + "--b2\r\nContent-Type: application/octet-stream; name=\"broken.bin\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment; filename=\"broken.bin\"\r\n\r\n"
                + "=AAA\r\n"
                + "--b2\r\nContent-Type: image/png; name=\"photo.png\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment; filename=\"photo.png\"\r\n\r\n"
                + photo
                + "--b2--\r\n"));
    }

    @After
    public void stopServer() {
        mServer.stop();
        // LanguageMgr and Preferences are static singletons; clearing them makes the next test
        // build them again on its own application.
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Preferences.class, "sPreferences", null);
        // The file provider keeps the roots of its first use, this test's own directories.
        ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        // A new process has no temp directory until a part of the app sets it.
        ReflectionHelpers.setStaticField(com.android.emailcommon.TempDirectory.class, "sTempDirectory", null);
    }

    @Test
    public void mailWithTwoAttachmentsOpensAndTheListComesBack() throws Exception {
        // The inbox is synced before the main screen starts, so the list holds the delivered
        // mails.
        ImapAccountSync.addAccountAndSync(mServer);

        AllInOneActivity main = startMainScreen();
        EmailModuleController controller = main.getEmailModule().getController();
        openRow(controller, "Two files");
        assertEquals("Two files", controller.getCurrentConversation(false).subject);

        // Each attachment row holds the content the server sent, decoded as its part was encoded.
        EmailContent.Message mail = EmailContent.Message.restoreMessageWithId(mContext,
                controller.getCurrentConversation(false).id);
        List<String> contents = new ArrayList<>();
        // For each attachment row: its content URI must point at the attachment provider, the
        // bytes read must match its stored size, and its name plus trimmed text is collected for
        // the checks below.
        for (EmailContent.Attachment att
                : EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext, mail.mId)) {
            assertTrue(att.getContentUri(),
                    att.getContentUri().startsWith("content://com.android.email.attachmentprovider/"));
            try (InputStream in = mContext.getContentResolver().openInputStream(
                    Uri.parse(att.getContentUri()))) {
                byte[] data = in.readAllBytes();
                assertEquals(att.mSize, data.length);
                contents.add(att.mFileName + ": " + new String(data, StandardCharsets.UTF_8).trim());
            }
        }
        assertTrue(contents.toString(), contents.contains("notes.txt: plain notes"));
        // The forwarded mail is matched by its first and last text, since its header lines sit in
        // between.
        assertTrue(contents.toString(), contents.stream().anyMatch(
                s -> s.startsWith("forwarded.eml: From: Carol") && s.endsWith("the forwarded text")));

        // The conversation's attachment summary opens to a bar per attachment.
        View conversation = main.getFragmentManager().findFragmentByTag("conversation").getView();
        // Tapping the summary shows the bars; settle lets the work it posts run.
        assertTrue(conversation.findViewById(R.id.attachment_bar_collect).performClick());
        settle();
        String shown = shownTexts(conversation);
        assertTrue(shown, shown.contains("notes.txt") && shown.contains("forwarded.eml"));

        // The forwarded mail opens in the app's own viewer, as the attachment bar asks the system.
        EmailContent.Attachment eml = EmailContent.Attachment.restoreAttachmentsWithMessageId(
                mContext, mail.mId)[1];
        // eml is the second row from restoreAttachmentsWithMessageId, expected here to be
        // forwarded.eml, the mail's second attached part; the intent is built with the helper the
        // attachment bar uses.
        Intent view = AttachmentHelper.createViewAttachmentIntent(Uri.parse(eml.getContentUri()),
                eml.mMimeType, eml.mFileName);
        // Resolving with MATCH_DEFAULT_ONLY must pick the app's viewer as the handler of this
        // type.
        assertEquals(EmlViewerActivity.class.getName(), mContext.getPackageManager()
                .resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        View viewer = org.robolectric.Robolectric.buildActivity(EmlViewerActivity.class, view).setup().get()
                .getWindow().getDecorView();
        settle();
        // The viewer must show the attached mail's subject, Forwarded, among its bracketed texts.
        assertTrue(shownTexts(viewer), shownTexts(viewer).contains("[Forwarded]"));

        // Back to the list, then the other mail.
        main.onBackPressed();
        settle();
        // The list is back, so the next row can be opened from it.
        openRow(controller, "Plain note");
        assertEquals("Plain note", controller.getCurrentConversation(false).subject);

        // The star of the conversation view stars the mail.
        View star = main.getFragmentManager().findFragmentByTag("conversation").getView()
                .findViewById(R.id.star);
        // performClick returns true only when the star has a click listener.
        assertTrue(star.performClick());
        settle();
        // Both the stored favorite flag and the star's selected state must follow the tap.
        assertTrue(EmailContent.Message.restoreMessageWithId(mContext,
                controller.getCurrentConversation(false).id).mFlagFavorite);
        assertTrue(star.isSelected());
    }

    /**
     * A POP3 inbox of Ann's note and mails without text: a PDF in a multipart mail, a PDF alone,
     * and an S/MIME enveloped mail of Ann's over 25 KB, synced in part. Each opens from the list
     * and shows its attachment; the enveloped one also in part (offering its rest), and once its
     * rest is loaded from its bubble in Ann's chat.
     */
    @Test
    public void pop3MailsWithoutTextOpenFromTheListWithTheirAttachments() throws Exception {
        // A second user for the POP3 account, so its inbox holds only the four mails below.
        GreenMailUser me = mServer.setUser("me@example.com", "me", "secret");
        // A tiny PDF, base64-encoded with MIME line breaks, shared by both PDF mails.
        String pdf = Base64.getMimeEncoder().encodeToString("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[30000];
        // A fixed seed keeps the 30,000 bytes the same on every run; they encode to 40,000 base64
        // characters before line breaks.
        new java.util.Random(1).nextBytes(data);
        String sealed = "Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(data);
        // Triples of sender name, subject and MIME body: Figures holds its PDF in a multipart,
        // Scan is the PDF alone, Sealed is the enveloped data and Note is plain text.
        String[] mails = {"Bob", "Figures", "Content-Type: multipart/mixed; boundary=\"b5\"\r\n\r\n--b5\r\nContent-Type: application/pdf; "
                        + "name=\"figures.pdf\"\r\nContent-Transfer-Encoding: base64\r\n\r\n" + pdf + "\r\n--b5--\r\n",
                "Cid", "Scan", "Content-Type: application/pdf; name=\"scan.pdf\"\r\nContent-Transfer-Encoding: base64\r\n\r\n" + pdf,
                "Ann", "Sealed", sealed, "Ann", "Note", "Content-Type: text/plain\r\n\r\nsee you\r\n"};
        for (int i = 0; i < mails.length; i += 3) {
            // The address is the lower-cased name, and the day of the date is i + 1, so each mail
            // gets its own day in delivery order.
            me.deliver(GreenMailUtil.newMimeMessage("From: " + mails[i] + " <" + mails[i].toLowerCase() + "@example.com>\r\n"
                    + "To: me@example.com\r\nSubject: " + mails[i + 1] + "\r\nDate: " + (i + 1) + " Dec 2026 10:00:00 +0000\r\n"
                    + "MIME-Version: 1.0\r\n" + mails[i + 2]));
        }
        MainScreenTestSupport.addPop3AccountAndSync(mContext, mServer.getPop3().getPort());

        AllInOneActivity main = startMainScreen();
        EmailModuleController controller = main.getEmailModule().getController();
        // Pairs of a subject to open and a text the conversation must show in brackets: each PDF's
        // name, then the load-more text of the partly loaded Sealed mail, then its enveloped file
        // once all of it is loaded.
        String[][] opened = {{"Figures", "figures.pdf"}, {"Scan", "scan.pdf"},
                {"Sealed", mContext.getString(R.string.message_view_load_more_dummy)}, {"Sealed", "smime.p7m"}};
        for (int i = 0; i < opened.length; i++) {
            if (i == 2) { // the server refuses: the enveloped mail opens in part, offering its rest
                // With the changed password the server refuses the login, so Sealed opens with
                // only what the sync stored.
                me.setPassword("changed");
            }
            if (i == 3) { // in Ann's chat, the enveloped mail's bubble loads its rest
                // The password is restored first so that the bubble's load can log in.
                me.setPassword("secret");
                Preferences.getPreferences(mContext).setChatMode(true);
                openRow(controller, "Note");
                // Opening Note in chat mode shows Ann's chat, whose item at position 0 is taken to
                // be the Sealed mail's bubble.
                RecyclerView chat = main.getFragmentManager().findFragmentByTag("chat").getView()
                        .findViewById(R.id.chat_list);
                // Laid out, settled, laid out again: the first pass creates the rows, and the
                // second picks up what the settle loaded.
                layOut(chat);
                settle();
                layOut(chat);
                assertTrue(chat.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.load_more_view)
                        .performClick());
                // Five settles give the fetch of the rest time to finish before the flag is read.
                for (int n = 0; n < 5; n++) {
                    settle();
                }
                // The message behind item 0 must now be marked as fully loaded.
                assertEquals(EmailContent.Message.FLAG_LOADED_COMPLETE, EmailContent.Message.restoreMessageWithId(
                        mContext, chat.getAdapter().getItemId(0)).mFlagLoaded);
                // Chat mode is turned off again so that the next row opens in the conversation
                // view.
                Preferences.getPreferences(mContext).setChatMode(false);
                main.onBackPressed();
                settle();
            }
            openRow(controller, opened[i][0]);
            // Opening the mail must show no toast.
            assertNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertEquals(opened[i][0], controller.getCurrentConversation(false).subject);
            View conversation = main.getFragmentManager().findFragmentByTag("conversation").getView();
            assertTrue(shownTexts(conversation), shownTexts(conversation).contains("[" + opened[i][1] + "]"));
            main.onBackPressed();
            settle();
        }
    }

    @Test
    public void downloadButtonFetchesAnAttachmentInItsTransferEncoding() throws Exception {
        ImapAccountSync.addAccountAndSync(mServer);
        AllInOneActivity main = startMainScreen();
        EmailModuleController controller = main.getEmailModule().getController();
        openRow(controller, "Large files");
        View conversation = main.getFragmentManager().findFragmentByTag("conversation").getView();
        assertTrue(conversation.findViewById(R.id.attachment_bar_collect).performClick());
        settle();

        // A 7bit forwarded mail downloads as it was sent.
        EmailContent.Attachment eml = download(conversation, "forwarded.eml");
        // SAVED, and the content equals ATTACHED_MAIL without its final CRLF, which belongs to the
        // boundary line that follows it in the part.
        assertEquals(UIProvider.AttachmentState.SAVED, eml.mUiState);
        try (InputStream in = mContext.getContentResolver().openInputStream(
                Uri.parse(eml.getContentUri()))) {
            assertEquals(ATTACHED_MAIL.trim(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Data that can't be decoded fails the download; the row is not left saved.
        EmailContent.Attachment broken = download(conversation, "broken.bin");
        assertEquals(UIProvider.AttachmentState.FAILED, broken.mUiState);
        // The failed row keeps no content URI.
        assertNull(broken.getContentUri());
    }

    @Test
    public void moreMenuOfAnAttachmentListsItsActionsAndShares() throws Exception {
        ImapAccountSync.addAccountAndSync(mServer);
        AllInOneActivity main = startMainScreen();
        openRow(main.getEmailModule().getController(), "Two files");
        View conversation = main.getFragmentManager().findFragmentByTag("conversation").getView();
        assertTrue(conversation.findViewById(R.id.attachment_bar_collect).performClick());
        settle();

        // The bar's more button opens the menu of the attachment's actions.
        MessageAttachmentBar bar = findBar(conversation, "notes.txt");
        // The more button must have a listener; it opens the bar's PopupWindow, read through the
        // bar's mShareMenu field.
        assertTrue(bar.findViewById(R.id.file_more).performClick());
        settle();
        PopupWindow menu = ReflectionHelpers.getField(bar, "mShareMenu");
        assertTrue(menu.isShowing());
        ListView items = menu.getContentView().findViewById(R.id.title_list);
        // The menu rows in order; Copy at position 0 and Share at 1 are what the clicks below rely
        // on.
        assertEquals("[Copy][Share][Forward][Save]", shownTexts(items));

        // Share hands the attachment to the system's share sheet.
        items.performItemClick(items.getChildAt(1), 1, items.getItemIdAtPosition(1));
        settle();
        assertFalse(menu.isShowing());
        // Share goes out as a chooser wrapping an ACTION_SEND whose stream is a content URI that
        // reads as the text file.
        Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (InputStream in = mContext.getContentResolver().openInputStream(stream)) {
            assertEquals("plain notes", new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        }

        // Copy puts an address on the clipboard that reads as the attachment.
        assertTrue(bar.findViewById(R.id.file_more).performClick());
        settle();
        items.performItemClick(items.getChildAt(0), 0, items.getItemIdAtPosition(0));
        settle();
        assertEquals("plain notes", new String(clipboardData(), StandardCharsets.UTF_8).trim());
    }

    @Test
    public void copyOfAnAttachmentNotYetDownloadedLeavesTheClipboardAlone() throws Exception {
        ImapAccountSync.addAccountAndSync(mServer);
        AllInOneActivity main = startMainScreen();
        openRow(main.getEmailModule().getController(), "Large files");
        View conversation = main.getFragmentManager().findFragmentByTag("conversation").getView();
        assertTrue(conversation.findViewById(R.id.attachment_bar_collect).performClick());
        settle();

        // The attachment is still on the server: Copy has nothing to put on the clipboard.
        MessageAttachmentBar bar = findBar(conversation, "forwarded.eml");
        assertTrue(bar.findViewById(R.id.file_more).performClick());
        settle();
        PopupWindow menu = ReflectionHelpers.getField(bar, "mShareMenu");
        ListView items = menu.getContentView().findViewById(R.id.title_list);
        items.performItemClick(items.getChildAt(0), 0, items.getItemIdAtPosition(0));
        settle();
        // hasPrimaryClip stays false: Copy put nothing on the clipboard.
        assertFalse(mContext.getSystemService(ClipboardManager.class).hasPrimaryClip());
    }

    @Test
    public void inlinePictureShowsAndItsLongPressMenuCopiesIt() throws Exception {
        // Delivered before the sync so the mail is in the synced inbox; its HTML refers to the
        // picture by Content-ID.
        mUser.deliver(GreenMailUtil.newMimeMessage("From: Eve <eve@example.com>\r\n"
                + "To: user@example.com\r\nSubject: Inline picture\r\n"
                + "Date: Thu, 10 Dec 2026 10:00:00 +0000\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/related; boundary=\"b3\"\r\n\r\n"
                + "--b3\r\nContent-Type: text/html\r\n\r\n<p>look</p><img src=\"cid:pic1@example.com\">\r\n"
                + "--b3\r\nContent-Type: image/png; name=\"pic.png\"\r\n"
                + "Content-Transfer-Encoding: base64\r\nContent-ID: <pic1@example.com>\r\n"
                + "Content-Disposition: inline; filename=\"pic.png\"\r\n\r\n" + PIXEL + "\r\n"
                + "--b3--\r\n"));
        ImapAccountSync.addAccountAndSync(mServer);
        AllInOneActivity main = startMainScreen();
        openRow(main.getEmailModule().getController(), "Inline picture");
        // The web view sits inside the secure container's current conversation fragment.
        WebView web = ((EmailSecureConversationViewContainerFragment) main.getFragmentManager()
                .findFragmentByTag("conversation")).getCurrentConversationViewFragment().getView()
                .findViewById(R.id.webview);
        ShadowWebView page = Shadows.shadowOf(web);

        // The page's script (which this host's web view can't run) asks the "mail" bridge for the
        // local address of each cid: picture; the test plays it.
        String html = page.getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<img src=\"cid:pic1@example.com\">"));
        assertTrue(html, html.contains("mail.getPendingUpdateInlineImgContentUri("));
        // Calls the bridge with the Content-ID, without its angle brackets, as the page's script
        // would; the local URI it returns must read as the PIXEL bytes.
        String local = ((HwViewMailJsBridge) page.getJavascriptInterface("mail"))
                .getPendingUpdateInlineImgContentUri("pic1@example.com");
        assertNotNull(local);
        byte[] pixel = Base64.getDecoder().decode(PIXEL);
        try (InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(local))) {
            assertArrayEquals(pixel, in.readAllBytes());
        }

        // A long press on the picture opens the image menu; Copy image copies the picture.
        page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, local));
        // (This host's web view hands no long press on; the view's listener gets it, as on a device.)
        assertTrue(Shadows.shadowOf(web).getOnLongClickListener().onLongClick(web));
        // The long-press handler shows a PopupMenu, with Save image as its first item.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(Shadows.shadowOf(menu).isShowing());
        assertEquals("Save image", menu.getMenu().getItem(0).getTitle().toString());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // Copy image is chosen through the menu's click listener once the storage permissions are
        // granted; the clipboard's URI must then read as the picture's bytes.
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(
                menu.getMenu().findItem(R.id.copy_image));
        assertArrayEquals(pixel, clipboardData());
    }

    /** The data at the address on the clipboard. */
    private byte[] clipboardData() throws Exception {
        // Reads the URI of the primary clip's first item; it is called only after a copy that must
        // have put a clip there.
        ClipboardManager clipboard = mContext.getSystemService(ClipboardManager.class);
        try (InputStream in = mContext.getContentResolver().openInputStream(
                clipboard.getPrimaryClip().getItemAt(0).getUri())) {
            return in.readAllBytes();
        }
    }

    @Test
    public void failedDownloadInTheChatShowsOnTheAttachmentsRow() throws Exception {
        ImapAccountSync.addAccountAndSync(mServer);
        // Chat mode is set before the main screen starts, so opening the mail shows its chat.
        Preferences.getPreferences(mContext).setChatMode(true);
        AllInOneActivity main = startMainScreen();
        openRow(main.getEmailModule().getController(), "Large files");
        RecyclerView chatList = main.getFragmentManager().findFragmentByTag("chat").getView()
                .findViewById(R.id.chat_list);
        // The list is laid out before and after the settle, so the row and its attachments are
        // bound and can be found.
        layOut(chatList);
        settle(); // the row's attachments load
        layOut(chatList);

        // The chat's row of the attachment that can't be decoded shows its size, then the failure.
        MessageAttachmentBar bar = findBar(chatList, "broken.bin");
        TextView subtitle = bar.findViewById(R.id.attachment_subtitle);
        // Before the download, the subtitle is not empty; it shows the size.
        assertFalse(subtitle.getText().toString().isEmpty());
        assertEquals(UIProvider.AttachmentState.FAILED, download(chatList, "broken.bin").mUiState);
        settle();
        layOut(chatList);
        // The bar is looked up again after the new layout, which can bind new views for the row.
        bar = findBar(chatList, "broken.bin");
        subtitle = bar.findViewById(R.id.attachment_subtitle);
        assertEquals(mContext.getString(R.string.download_failed_ex), subtitle.getText());
        // The row reads: the failure under the name, neither hidden by the other.
        View title = bar.findViewById(R.id.attachment_title_name);
        int[] name = new int[2];
        int[] state = new int[2];
        title.getLocationInWindow(name);
        subtitle.getLocationInWindow(state);
        // The title must have a height, and the subtitle's top must lie at or below the title's
        // bottom, so neither covers the other.
        assertTrue(title.getHeight() > 0 && state[1] >= name[1] + title.getHeight());
    }

    @Test
    public void cancelStopsADownloadInProgress() throws Exception {
        // The account connects to the relay instead of straight to GreenMail, so the relay can
        // hold the body fetch.
        StallingRelay relay = new StallingRelay(mServer.getImap().getPort());
        ImapAccountSync.addAccountAndSync(relay.port(), 1);
        AllInOneActivity main = startMainScreen();
        openRow(main.getEmailModule().getController(), "Large files");
        View conversation = main.getFragmentManager().findFragmentByTag("conversation").getView();
        assertTrue(conversation.findViewById(R.id.attachment_bar_collect).performClick());
        settle();
        View widget = findBar(conversation, "photo.png").findViewById(R.id.download_widget);
        // The widget's texts before any download, compared at the end.
        String idle = shownTexts(widget);

        // The download starts, and the server's answer is held: it is in progress.
        relay.stallNextBodyFetch();
        assertTrue(widget.performClick());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the tap's delay
        // Up to 20 settles until the relay has seen the body request; from then on the answer
        // stays held.
        for (int i = 0; i < 20 && !relay.stalled(); i++) {
            settle();
        }
        assertTrue(relay.stalled());
        // The attachment's id is the last path segment of the bar's URI.
        long id = Long.parseLong(findBar(conversation, "photo.png").getAttachment().uri.getLastPathSegment());
        settle();
        // The row stays DOWNLOADING while the answer is held.
        assertEquals(UIProvider.AttachmentState.DOWNLOADING,
                EmailContent.Attachment.restoreAttachmentWithId(mContext, id).mUiState);

        // Tapped again, the download is cancelled: not saved, the bar offers the download again.
        widget = findBar(conversation, "photo.png").findViewById(R.id.download_widget);
        // The bar is found afresh, since the view may have been rebound.
        assertTrue(widget.performClick());
        settle();
        EmailContent.Attachment photo = EmailContent.Attachment.restoreAttachmentWithId(mContext, id);
        // Cancelled: NOT_SAVED, no content URI, and the widget again shows the texts it had
        // before.
        assertEquals(UIProvider.AttachmentState.NOT_SAVED, photo.mUiState);
        assertNull(photo.getContentUri());
        assertEquals(idle, shownTexts(findBar(conversation, "photo.png").findViewById(R.id.download_widget)));
        // Releases the held answers and closes the listening socket, so accept fails and the
        // accept loop ends.
        relay.close();
    }

    /**
     * Passes the app's IMAP connections on to GreenMail; once armed, holds the server's answers on
     * the connection that next asks for a body part, as a slow server would.
     */
    private static final class StallingRelay {
        /**
         * Port 0 lets the system choose a free port, which port() reads back.
         */
        private final java.net.ServerSocket mSocket = new java.net.ServerSocket(0);
        /**
         * Counted down once, when an armed pump sees a body request; stalled() reads it.
         */
        private final java.util.concurrent.CountDownLatch mStalled = new java.util.concurrent.CountDownLatch(1);
        /**
         * Counted down only by close(); until then a held server-side pump waits on it before each
         * write.
         */
        private final java.util.concurrent.CountDownLatch mReleased = new java.util.concurrent.CountDownLatch(1);
        /**
         * Volatile because the test thread sets it while the pump threads read and clear it.
         */
        private volatile boolean mArmed;

        /**
         * The accept loop runs on its own daemon thread; each accepted app connection gets a fresh
         * connection to the target port and two pumps, one per direction, sharing a one-element
         * hold flag, so only the pair whose app side sent the body request is held.
         */
        StallingRelay(int target) throws java.io.IOException {
            daemon(() -> {
                try {
                    while (true) {
                        java.net.Socket app = mSocket.accept();
                        java.net.Socket server = new java.net.Socket("localhost", target);
                        boolean[] hold = new boolean[1];
                        pump(app, server, hold, true);
                        pump(server, app, hold, false);
                    }
                } catch (java.io.IOException closed) {
                    // the relay is closed
                }
            });
        }

        /** Relay threads don't keep the test run alive. */
        private static void daemon(Runnable work) {
            Thread thread = new Thread(work);
            thread.setDaemon(true);
            thread.start();
        }

        int port() {
            return mSocket.getLocalPort();
        }

        /**
         * Arms the relay for one body request; the pump clears the flag when it fires.
         */
        void stallNextBodyFetch() {
            mArmed = true;
        }

        boolean stalled() {
            // True once the latch has reached zero.
            return mStalled.getCount() == 0;
        }

        void close() throws java.io.IOException {
            mReleased.countDown();
            mSocket.close();
        }

        /**
         * Copies bytes from one socket to the other on a daemon thread until the stream ends or
         * fails, then closes both sockets, which also ends the pump of the other direction.
         */
        private void pump(java.net.Socket from, java.net.Socket to, boolean[] hold, boolean fromApp) {
            daemon(() -> {
                byte[] buffer = new byte[8192];
                try {
                    // read returns -1 at the end of the stream, which stops the loop.
                    for (int n; (n = from.getInputStream().read(buffer)) > 0; ) {
                        // ISO-8859-1 maps each byte to one char, so the IMAP command can be
                        // matched as text; the match looks within this read's chunk only.
                        if (fromApp && mArmed && new String(buffer, 0, n, StandardCharsets.ISO_8859_1)
                                .contains("BODY.PEEK[")) {
                            // The flag is cleared at once, so only one connection gets held.
                            mArmed = false;
                            hold[0] = true;
                            mStalled.countDown();
                        }
                        // Once held, each chunk from the server waits for close(); after the latch
                        // opens, await returns at once.
                        if (!fromApp && hold[0]) {
                            mReleased.await();
                        }
                        // The chunk read before the wait is still written after release.
                        to.getOutputStream().write(buffer, 0, n);
                    }
                } catch (java.io.IOException | InterruptedException e) {
                    // a side closed
                } finally {
                    try {
                        from.close();
                        to.close();
                    } catch (java.io.IOException e) {
                        // already closed
                    }
                }
            });
        }
    }

    @Test
    public void emlFileFromAnotherAppShowsAsAMailWithItsAttachments() throws Exception {
        // The viewer is the first screen of the app's process: no main screen, no sync before it.
        java.io.File file = new java.io.File(mContext.getCacheDir(), "saved.eml");
        // The inner mail is base64-encoded here, so the viewer must decode it to give back
        // ATTACHED_MAIL byte for byte.
        java.nio.file.Files.write(file.toPath(), ("From: Eve <eve@example.com>\r\n"
                + "To: user@example.com\r\nSubject: Saved mail\r\n"
                + "Date: Thu, 10 Dec 2026 10:00:00 +0000\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b3\"\r\n\r\n"
                + "--b3\r\nContent-Type: text/plain\r\n\r\nthe saved text\r\n"
                + "--b3\r\nContent-Type: message/rfc822; name=\"inner.eml\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment; filename=\"inner.eml\"\r\n\r\n"
                + java.util.Base64.getMimeEncoder().encodeToString(ATTACHED_MAIL.getBytes(StandardCharsets.UTF_8))
                + "\r\n--b3--\r\n").getBytes(StandardCharsets.UTF_8));
        // A file manager's VIEW of the file reaches the app's viewer, open to other apps.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "message/rfc822");
        // The VIEW intent must resolve to the viewer, which must be exported for another app to
        // start it.
        android.content.pm.ActivityInfo viewer = mContext.getPackageManager()
                .resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertEquals(EmlViewerActivity.class.getName(), viewer.name);
        assertTrue(viewer.exported);

        EmlViewerActivity eml = org.robolectric.Robolectric.buildActivity(EmlViewerActivity.class, view)
                .setup().get();
        settle();
        View shown = eml.getWindow().getDecorView();
        // The mail's header, with its labels, and the bar of its attachment.
        String texts = shownTexts(shown);
        // "[user][To]" is the To name beside its label, while the sender is shown with its
        // address.
        assertTrue(texts, texts.contains("[Saved mail]") && texts.contains("[user][To]")
                && texts.contains("[inner.eml]") && texts.contains("[Eve <eve@example.com>]"));
        android.webkit.WebView body = shown.findViewById(R.id.webview);
        assertTrue(Shadows.shadowOf(body).getLastLoadDataWithBaseURL().data.contains("the saved text"));

        // The attachment's bar opens it: a mail, in the viewer again.
        MessageAttachmentBar bar = findBar(shown, "inner.eml");
        // A device's shared storage, where the app puts the copy of an attachment it opens.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // After the delay the idle covers, the tap starts the viewer again, on a URI that reads as
        // the untrimmed ATTACHED_MAIL.
        assertTrue(bar.findViewById(R.id.download_widget).performClick());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent opened = Shadows.shadowOf(eml).getNextStartedActivity();
        assertEquals(EmlViewerActivity.class.getName(), opened.getComponent().getClassName());
        try (InputStream in = mContext.getContentResolver().openInputStream(opened.getData())) {
            assertEquals(ATTACHED_MAIL, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void emlReplyReplyAllAndForwardOpenTheComposeScreenWithTheMail() throws Exception {
        ImapAccountSync.addAccountAndSync(mServer, mServer.getSmtp().getPort()); // the account to send from
        // The ticket's text is 24 bytes, the size shown for ticket.pdf below; both attachments use
        // unbroken base64 so the arrived strings can be compared with them as written.
        String ticket = Base64.getEncoder().encodeToString("%PDF-1.4\nseat 12A\n%%EOF\n".getBytes(StandardCharsets.UTF_8));
        EmlViewerActivity eml = openEml("lunch.eml", "From: Eve <eve@example.com>\r\n"
                + "To: user@example.com, amy@example.com\r\nCc: cid@example.com\r\n"
                + "Subject: Lunch\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b4\"\r\n\r\n"
                + "--b4\r\nContent-Type: text/plain\r\n\r\nat noon\r\n\r\n"
                + "--b4\r\nContent-Type: application/pdf; name=\"ticket.pdf\"\r\nContent-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment; filename=\"ticket.pdf\"\r\n\r\n" + ticket + "\r\n"
                + "--b4\r\nContent-Type: image/png; name=\"map.png\"\r\nContent-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment; filename=\"map.png\"\r\n\r\n" + PIXEL + "\r\n--b4--\r\n");
        // The viewer's menu as the window asks for it.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(eml);
        // true means the menu should be shown; its titles are then checked in order.
        assertTrue(eml.onCreateOptionsMenu(menu));
        assertEquals("[Reply, Reply all, Forward]", java.util.stream.IntStream.range(0, menu.size())
                .mapToObj(i -> menu.getItem(i).getTitle()).collect(java.util.stream.Collectors.toList()).toString());

        // Parallel arrays, one entry per menu item in this order: reply, reply all, forward.
        int[] items = { R.id.eml_reply, R.id.eml_reply_all, R.id.eml_forward };
        String[] modes = { "eml_reply", "eml_reply_all", "eml_forward" };
        String[] subjects = { "Re: Lunch", "Re: Lunch", "Fwd: Lunch" };
        // The To chips and the Cc chips of each compose screen, as two bracketed lists.
        String[] recipients = { "[user@example.com][]", "[user@example.com, amy@example.com][cid@example.com]", "[][]" };
        String[] sentTo = { "user@example.com", "amy@example.com", "ann@example.com" };
        // Forward carries the .eml's own attachments (the compose screen lists pictures first), a reply none.
        String[] shown = { "[]", "[]", "[map.png 70B, ticket.pdf 24B]" };
        // attachedFiles encodes each part with the unbroken Base64 encoder, matching PIXEL and
        // ticket as written.
        String[] arrived = { "[]", "[]", "[map.png " + PIXEL + ", ticket.pdf " + ticket + "]" };
        for (int i = 0; i < items.length; i++) {
            // The menu item goes through the activity's menu handling; the intent it starts must
            // reach MessageCompose with the mode flag, the text and the sender.
            assertTrue(Shadows.shadowOf(eml).clickMenuItem(items[i]));
            Intent send = Shadows.shadowOf(eml).getNextStartedActivity();
            assertEquals(new android.content.ComponentName(mContext,
                    com.huawei.email.activity.MessageCompose.class), send.getComponent());
            assertTrue(send.getBooleanExtra(modes[i], false));
            assertEquals("at noon", send.getStringExtra(Intent.EXTRA_TEXT).trim());
            assertEquals("Eve <eve@example.com>", send.getStringExtra("eml_from"));
            // The compose screen is built from the very intent the viewer started.
            android.app.Activity compose = org.robolectric.Robolectric.buildActivity(
                    com.huawei.email.activity.MessageCompose.class, send).setup().get();
            settle();
            // The subject, the .eml's addresses as the mode takes them, and its text quoted once.
            assertEquals(subjects[i], ((TextView) compose.findViewById(R.id.subject)).getText().toString());
            assertEquals(recipients[i], ((com.huawei.mail.chips.EmailChipsContainer) compose.findViewById(R.id.to_content))
                    .getAddresses() + "" + ((com.huawei.mail.chips.EmailChipsContainer) compose.findViewById(R.id.cc_content))
                    .getAddresses());
            String quote = Shadows.shadowOf((WebView) compose.findViewById(R.id.quoted_text)).getLastLoadDataWithBaseURL().data;
            // The text is quoted once, in a single blockquote under the sender line.
            assertTrue(quote, quote.contains("From: Eve <eve@example.com>") && quote.contains("<blockquote>at noon<br></blockquote>"));
            assertEquals(shown[i], shownAttachments(compose).toString());

            // Sent, it arrives with the attachments that the compose screen showed.
            if (i == 2) {
                // The address is typed one character at a time through an input connection, idling
                // after each, with the comma typed like the rest.
                TextView to = ((com.huawei.mail.chips.ChipsContainer) compose.findViewById(R.id.to_content)).getChipsEditText();
                to.requestFocus();
                android.view.inputmethod.InputConnection keys =
                        to.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
                for (char c : "ann@example.com,".toCharArray()) {
                    keys.commitText(String.valueOf(c), 1);
                    Shadows.shadowOf(Looper.getMainLooper()).idle();
                }
            }
            sendFrom(compose);
            // The mail received at sentTo[i] with subjects[i] must carry the attachments that the
            // screen showed.
            assertEquals(arrived[i], attachedFiles(MainScreenTestSupport.received(mServer, sentTo[i], subjects[i])).toString());
        }

        // An HTML .eml without attachments: each compose screen shows none, and no toast of their size.
        EmlViewerActivity html = openEml("party.eml", "From: Eve <eve@example.com>\r\nTo: user@example.com\r\n"
                + "Subject: Party\r\nMIME-Version: 1.0\r\nContent-Type: text/html\r\n\r\n<p>at <b>eight</b></p>\r\n");
        // Each item is tried on an HTML mail with no attachments; no size-limit toast may appear.
        for (int item : items) {
            assertTrue(Shadows.shadowOf(html).clickMenuItem(item));
            android.app.Activity compose = org.robolectric.Robolectric.buildActivity(com.huawei.email.activity.MessageCompose.class,
                    Shadows.shadowOf(html).getNextStartedActivity()).setup().get();
            settle();
            assertEquals("[]", shownAttachments(compose).toString());
            assertFalse(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(),
                    org.robolectric.shadows.ShadowToast.showedToast("Each attachment can be up to 50 MB."));
        }
    }

    /** Opens the .eml file in the app's viewer, as a file manager's VIEW of it does. */
    private EmlViewerActivity openEml(String name, String mail) throws java.io.IOException {
        // Writes the mail to the cache directory under the given name and starts the viewer with
        // its file URI and the message/rfc822 type; settle lets it load.
        java.io.File file = new java.io.File(mContext.getCacheDir(), name);
        java.nio.file.Files.write(file.toPath(), mail.getBytes(StandardCharsets.UTF_8));
        EmlViewerActivity eml = org.robolectric.Robolectric.buildActivity(EmlViewerActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "message/rfc822")).setup().get();
        settle();
        return eml;
    }

    /** The name and size of each attachment row that the compose screen shows. */
    private static List<String> shownAttachments(android.app.Activity compose) {
        ListView rows = compose.findViewById(R.id.attachments);
        List<String> shown = new ArrayList<>();
        // Empty when the list isn't shown; otherwise each child row gives its name and its info
        // text.
        for (int i = 0; rows.isShown() && i < rows.getCount(); i++) {
            View row = rows.getChildAt(i);
            shown.add(((TextView) row.findViewById(R.id.attachment_title_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.attachment_info)).getText());
        }
        return shown;
    }

    /** Taps Send, gives the compose screen its editor page's HTML as the page does, and runs the send. */
    private void sendFrom(android.app.Activity compose) throws InterruptedException {
        // Send is finished by handing getHtml the HTML last loaded into the editor, as the page's
        // script would; settle lets the send run, and runRequestedSyncs performs the syncs
        // requested for the account.
        assertTrue(compose.findViewById(R.id.send_email_btn).performClick());
        ShadowWebView page = Shadows.shadowOf((WebView) compose.findViewById(R.id.message_compose_body_edit));
        ((com.huawei.mail.compose.JavaScriptInterface) page.getJavascriptInterface("aliasInHtml"))
                .getHtml(page.getLastLoadDataWithBaseURL().data);
        settle();
        MainScreenTestSupport.runRequestedSyncs(mContext, "user@example.com");
    }

    /** The name and content (Base64) of each file attached to a mail. */
    private static List<String> attachedFiles(jakarta.mail.internet.MimeMessage mail) throws Exception {
        List<String> files = new ArrayList<>();
        // A mail that is not multipart gives an empty list; only parts with a file name count.
        if (mail.getContent() instanceof jakarta.mail.Multipart) {
            jakarta.mail.Multipart parts = (jakarta.mail.Multipart) mail.getContent();
            for (int i = 0; i < parts.getCount(); i++) {
                if (parts.getBodyPart(i).getFileName() != null) {
                    files.add(parts.getBodyPart(i).getFileName() + " " + Base64.getEncoder()
                            .encodeToString(parts.getBodyPart(i).getInputStream().readAllBytes()));
                }
            }
        }
        return files;
    }

    private static void layOut(View list) {
        // A fixed 480 by 1600 exact measure and a layout at the origin give the list a size, so it
        // creates and binds its rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    /** Taps the download button of the named attachment's bar and waits for the download's end. */
    private EmailContent.Attachment download(View conversation, String name) {
        MessageAttachmentBar bar = findBar(conversation, name);
        // The name is the failure message when no bar matches.
        assertNotNull(name, bar);
        assertTrue(bar.findViewById(R.id.download_widget).performClick());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the tap's delay
        long id = Long.parseLong(bar.getAttachment().uri.getLastPathSegment());
        // Up to 10 settles, returning the stored row as soon as it leaves DOWNLOADING; otherwise
        // the error names the file.
        for (int i = 0; i < 10; i++) {
            settle();
            EmailContent.Attachment att = EmailContent.Attachment.restoreAttachmentWithId(mContext, id);
            if (att.mUiState != UIProvider.AttachmentState.DOWNLOADING) {
                return att;
            }
        }
        throw new AssertionError(name + " still downloading");
    }

    private static MessageAttachmentBar findBar(View v, String name) {
        // Depth-first: the view itself, then each child in order; the first bar whose attachment
        // name matches is returned, and null means none matched.
        if (v instanceof MessageAttachmentBar
                && name.equals(((MessageAttachmentBar) v).getAttachment().getName())) {
            return (MessageAttachmentBar) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MessageAttachmentBar found = findBar(((ViewGroup) v).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
