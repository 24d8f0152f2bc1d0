package com.huawei.work.email;

import static com.huawei.work.email.MainScreenTestSupport.openRow;
import static com.huawei.work.email.MainScreenTestSupport.settle;
import static com.huawei.work.email.MainScreenTestSupport.shownTexts;
import static com.huawei.work.email.MainScreenTestSupport.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * An IMAP inbox synced from GreenMail holds a plain mail and a mail with two attachments: the mail
 * with attachments opens with its attachment bars, the list comes back, and the other mail opens
 * and is starred from its view.
 */
@RunWith(GreenMailTestRunner.class)
public class AttachmentMailTest {
    private static final String ATTACHED_MAIL = "From: Carol <carol@example.com>\r\n"
            + "Subject: Forwarded\r\n\r\nthe forwarded text\r\n";

    private GreenMail mServer;

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        mServer = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        mServer.start();
        GreenMailUser user = mServer.setUser("user@example.com", "user", "secret");
        user.deliver(GreenMailUtil.newMimeMessage("From: Ann <ann@example.com>\r\n"
                + "To: user@example.com\r\nSubject: Plain note\r\n"
                + "Date: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\njust text\r\n"));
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
        for (int i = 0; i < 600; i++) {
            photo.append("QUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVphYmNkZWZnaGlqa2xtbm9w\r\n");
        }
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
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Preferences.class, "sPreferences", null);
    }

    @Test
    public void mailWithTwoAttachmentsOpensAndTheListComesBack() throws Exception {
        ImapAccountSync.addAccountAndSync(mServer);

        AllInOneActivity main = startMainScreen();
        EmailModuleController controller = main.getEmailModule().getController();
        openRow(controller, "Two files");
        assertEquals("Two files", controller.getCurrentConversation(false).subject);

        // Each attachment row holds the content the server sent, decoded as its part was encoded.
        EmailContent.Message mail = EmailContent.Message.restoreMessageWithId(mContext,
                controller.getCurrentConversation(false).id);
        List<String> contents = new ArrayList<>();
        for (EmailContent.Attachment att
                : EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext, mail.mId)) {
            assertNotNull(att.mFileName, att.getContentUri());
            try (InputStream in = mContext.getContentResolver().openInputStream(
                    Uri.parse(att.getContentUri()))) {
                byte[] data = in.readAllBytes();
                assertEquals(att.mSize, data.length);
                contents.add(att.mFileName + ": " + new String(data, StandardCharsets.UTF_8).trim());
            }
        }
        assertTrue(contents.toString(), contents.contains("notes.txt: plain notes"));
        assertTrue(contents.toString(), contents.stream().anyMatch(
                s -> s.startsWith("forwarded.eml: From: Carol") && s.endsWith("the forwarded text")));

        // The conversation's attachment summary opens to a bar per attachment.
        View conversation = main.getFragmentManager().findFragmentByTag("conversation").getView();
        assertTrue(conversation.findViewById(R.id.attachment_bar_collect).performClick());
        settle();
        String shown = shownTexts(conversation);
        assertTrue(shown, shown.contains("notes.txt") && shown.contains("forwarded.eml"));

        // The forwarded mail opens in the app's own viewer, as the attachment bar asks the system.
        EmailContent.Attachment eml = EmailContent.Attachment.restoreAttachmentsWithMessageId(
                mContext, mail.mId)[1];
        Intent view = AttachmentHelper.createViewAttachmentIntent(Uri.parse(eml.getContentUri()),
                eml.mMimeType, eml.mFileName);
        assertEquals(EmlViewerActivity.class.getName(), mContext.getPackageManager()
                .resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        View viewer = org.robolectric.Robolectric.buildActivity(EmlViewerActivity.class, view).setup().get()
                .getWindow().getDecorView();
        settle();
        assertTrue(shownTexts(viewer), shownTexts(viewer).contains("[Forwarded]"));

        // Back to the list, then the other mail.
        main.onBackPressed();
        settle();
        openRow(controller, "Plain note");
        assertEquals("Plain note", controller.getCurrentConversation(false).subject);

        // The star of the conversation view stars the mail.
        View star = main.getFragmentManager().findFragmentByTag("conversation").getView()
                .findViewById(R.id.star);
        assertTrue(star.performClick());
        settle();
        assertTrue(EmailContent.Message.restoreMessageWithId(mContext,
                controller.getCurrentConversation(false).id).mFlagFavorite);
        assertTrue(star.isSelected());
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
        assertEquals(UIProvider.AttachmentState.SAVED, eml.mUiState);
        try (InputStream in = mContext.getContentResolver().openInputStream(
                Uri.parse(eml.getContentUri()))) {
            assertEquals(ATTACHED_MAIL.trim(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Data that can't be decoded fails the download; the row is not left saved.
        EmailContent.Attachment broken = download(conversation, "broken.bin");
        assertEquals(UIProvider.AttachmentState.FAILED, broken.mUiState);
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
        assertTrue(bar.findViewById(R.id.file_more).performClick());
        settle();
        PopupWindow menu = ReflectionHelpers.getField(bar, "mShareMenu");
        assertTrue(menu.isShowing());
        ListView items = menu.getContentView().findViewById(R.id.title_list);
        assertEquals("[Copy][Share][Forward][Save]", shownTexts(items));

        // Share hands the attachment to the system's share sheet.
        items.performItemClick(items.getChildAt(1), 1, items.getItemIdAtPosition(1));
        settle();
        assertFalse(menu.isShowing());
        Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        try (InputStream in = mContext.getContentResolver().openInputStream(
                share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals("plain notes", new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        }
    }

    @Test
    public void failedDownloadInTheChatShowsOnTheAttachmentsRow() throws Exception {
        ImapAccountSync.addAccountAndSync(mServer);
        Preferences.getPreferences(mContext).setChatMode(true);
        AllInOneActivity main = startMainScreen();
        openRow(main.getEmailModule().getController(), "Large files");
        RecyclerView chatList = main.getFragmentManager().findFragmentByTag("chat").getView()
                .findViewById(R.id.chat_list);
        layOut(chatList);
        settle(); // the row's attachments load
        layOut(chatList);

        // The chat's row of the attachment that can't be decoded shows its size, then the failure.
        MessageAttachmentBar bar = findBar(chatList, "broken.bin");
        TextView subtitle = bar.findViewById(R.id.attachment_subtitle);
        assertFalse(subtitle.getText().toString().isEmpty());
        assertEquals(UIProvider.AttachmentState.FAILED, download(chatList, "broken.bin").mUiState);
        settle();
        layOut(chatList);
        bar = findBar(chatList, "broken.bin");
        subtitle = bar.findViewById(R.id.attachment_subtitle);
        assertEquals(mContext.getString(R.string.download_failed_ex), subtitle.getText());
        // The row reads: the failure under the name, neither hidden by the other.
        View title = bar.findViewById(R.id.attachment_title_name);
        int[] name = new int[2];
        int[] state = new int[2];
        title.getLocationInWindow(name);
        subtitle.getLocationInWindow(state);
        assertTrue(title.getHeight() > 0 && state[1] >= name[1] + title.getHeight());
    }

    @Test
    public void emlFileFromAnotherAppShowsAsAMailWithItsAttachments() throws Exception {
        ImapAccountSync.addAccountAndSync(mServer);
        java.io.File file = new java.io.File(mContext.getCacheDir(), "saved.eml");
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
        assertTrue(texts, texts.contains("[Saved mail]") && texts.contains("[user][To]")
                && texts.contains("[inner.eml]"));
        android.webkit.WebView body = shown.findViewById(R.id.webview);
        assertTrue(Shadows.shadowOf(body).getLastLoadDataWithBaseURL().data.contains("the saved text"));

        // The attachment's bar opens it: a mail, in the viewer again.
        MessageAttachmentBar bar = findBar(shown, "inner.eml");
        // A device's shared storage, where the app puts the copy of an attachment it opens.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        assertTrue(bar.findViewById(R.id.download_widget).performClick());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent opened = Shadows.shadowOf(eml).getNextStartedActivity();
        assertEquals(EmlViewerActivity.class.getName(), opened.getComponent().getClassName());
        try (InputStream in = mContext.getContentResolver().openInputStream(opened.getData())) {
            assertEquals(ATTACHED_MAIL, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    /** Taps the download button of the named attachment's bar and waits for the download's end. */
    private EmailContent.Attachment download(View conversation, String name) {
        MessageAttachmentBar bar = findBar(conversation, name);
        assertNotNull(name, bar);
        assertTrue(bar.findViewById(R.id.download_widget).performClick());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the tap's delay
        long id = Long.parseLong(bar.getAttachment().uri.getLastPathSegment());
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
