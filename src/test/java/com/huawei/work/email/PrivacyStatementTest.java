/*
 * Drives the translation privacy statement page through an offline start and a retry. A stored
 * mail is opened on the main screen, its translate icon is tapped, and the link in the first-use
 * notice is followed to get the page's launch intent. The network is removed before the page is
 * built, so its error text shows. It is restored before the retry tap, after which the web view
 * must be shown and the loaded URL must end with the version the local version server names. The
 * server is started before the screen and stopped in a finally block, so a failed assertion does
 * not leave it running.
 */
package com.huawei.work.email;

import static com.huawei.work.email.MainScreenTestSupport.addAccount;
import static com.huawei.work.email.MainScreenTestSupport.addInbox;
import static com.huawei.work.email.MainScreenTestSupport.addMessage;
import static com.huawei.work.email.MainScreenTestSupport.openRow;
import static com.huawei.work.email.MainScreenTestSupport.settle;
import static com.huawei.work.email.MainScreenTestSupport.shownTexts;
import static com.huawei.work.email.MainScreenTestSupport.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.emailcommon.provider.Account;
import com.huawei.aitranslation.TranslatePrivacyStatementActivity;
import com.huawei.email.R;
import com.huawei.work.activity.AllInOneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import privacyversion.PrivacyVersionServer;

/**
 * The translation privacy statement, opened from the first translation's notice while offline:
 * its retry, once the network is back, asks the agreement version service (the stand-in) and shows
 * the statement of the version it names.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyStatementTest {
    @Test
    public void statementShowsAfterTheNetworkReturns() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The translate test's device set-up runs before any screen starts, so the translate tap
        // below finds the service it looks for.
        TranslateMailTest.aiServiceOnDevice(context);
        Account account = addAccount(context);
        addMessage(context, account, addInbox(context, account), "Bob", "bob@example.com",
                "Quarterly report", 1700000100000L);
        PrivacyVersionServer versions = new PrivacyVersionServer();
        // Started before the main screen so that the statement page's version request has a server
        // to answer it.
        versions.start();
        try {
            AllInOneActivity main = startMainScreen();
            openRow(main.getEmailModule().getController(), "Quarterly report");
            main.getEmailModule().getController().getToastBar().getTranslateIcon().performClick();
            settle();
            // The first translation's notice links the privacy statement.
            TextView notice = ShadowDialog.getLatestDialog().findViewById(R.id.translate_dialog_content_2);
            Spanned message = (Spanned) notice.getText();
            // Only the first clickable span is clicked; the activity it starts is read back below
            // from the main screen's started intents.
            message.getSpans(0, message.length(), ClickableSpan.class)[0].onClick(notice);

            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            // The current network info is kept so that the same object can be put back before the
            // retry.
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            // Clearing the active network before the page is set up makes its first load see no
            // connection.
            Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
            // The page is built from the intent the link started, so it gets the extras a real
            // launch would carry.
            Activity page = Robolectric.buildActivity(TranslatePrivacyStatementActivity.class,
                    Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
            settle();
            // Offline, only the error text and the settings link may be shown, in the bracketed
            // form shownTexts returns.
            assertEquals("[No network. Tap to try again.][Network settings]",
                    shownTexts(page.getWindow().getDecorView()));

            Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
            // The error text is the retry control; the network was restored on the line above, so
            // this retry can reach the server.
            page.findViewById(R.id.err_text).performClick();
            settle();
            WebView web = page.findViewById(R.id.map_webview);
            assertTrue(web.isShown());
            // An empty result means no text view is still shown once the web view has taken over.
            assertEquals("", shownTexts(page.getWindow().getDecorView()));
            String url = Shadows.shadowOf(web).getLastLoadedUrl();
            // Only the start and the end of the URL are pinned, leaving the query parameters
            // between them free.
            assertTrue(url, url.startsWith("http://localhost/translate_privacy_url_prefix?country=CN&")
                    && url.endsWith("&contenttag=default&version=20230410"));
        } finally {
            versions.stop();
        }
    }
}
