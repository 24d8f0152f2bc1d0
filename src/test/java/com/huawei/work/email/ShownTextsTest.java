package com.huawei.work.email;

import static com.huawei.work.email.MainScreenTestSupport.addAccount;
import static com.huawei.work.email.MainScreenTestSupport.addInbox;
import static com.huawei.work.email.MainScreenTestSupport.addMessage;
import static com.huawei.work.email.MainScreenTestSupport.settle;
import static com.huawei.work.email.MainScreenTestSupport.shownTexts;
import static com.huawei.work.email.MainScreenTestSupport.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.email.R;
import com.huawei.email.activity.ComposeSendTest;
import com.huawei.email.activity.MessageCompose;
import com.huawei.work.activity.AllInOneActivity;

import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** What a user reads: the main screen after a launcher start, and a reply's compose screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ComposeSendTest.ShadowPlainSpinner.class)
public class ShownTextsTest {
    /** A format argument that nothing filled in. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d+\\$)?[sdf]");

    @Test
    public void mainScreenAndReplyReadAsPlainText() {
        Context context = RuntimeEnvironment.getApplication();
        Account account = addAccount(context);
        Mailbox inbox = addInbox(context, account);
        EmailContent.Message mail = addMessage(context, account, inbox, "Ann", "ann@example.com",
                "Budget 2027", System.currentTimeMillis());
        EmailContent.Body body = new EmailContent.Body();
        body.mMessageKey = mail.mId;
        body.mTextContent = "Text of Budget 2027";
        body.save(context);

        // Sync is left off, so the list shows the tip that says so.
        AllInOneActivity main = startMainScreen();
        String shown = shownTexts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("[Sync is off for this account.]"));
        assertFalse(shown, PLACEHOLDER.matcher(shown).find());

        // The Reply action of the new-mail notification.
        Intent reply = new Intent("com.android.email.intent.action.REPLY")
                .setClass(context, MessageCompose.class)
                .putExtra("message_id", mail.mId).putExtra("account_id", account.mId);
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, reply).setup().get();
        settle();
        TextView subject = compose.findViewById(R.id.subject);
        assertEquals("Re: Budget 2027", subject.getText().toString());
        String composeShown = shownTexts(compose.getWindow().getDecorView());
        assertFalse(composeShown, PLACEHOLDER.matcher(composeShown).find());

        // Sending without a subject asks first.
        subject.setText("");
        assertTrue(compose.onOptionsItemSelected(new RoboMenuItem(R.id.send)));
        settle();
        String asked = shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(asked, asked.contains("[Send this message without a subject?]"));
        assertFalse(asked, PLACEHOLDER.matcher(asked).find());
    }
}
