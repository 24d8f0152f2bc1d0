/*
 * Opens MailWebViewActivity on the URL that PetalMailAgreementUtils builds for the user agreement
 * and GB, then checks the custom action bar: its title text, and a shown back icon with a drawable
 * and a content description. It waits for the web view's first load, checks that the loaded URL
 * ends in the white background mode parameter, and checks that a tap on back finishes the page.
 */
package com.huawei.panshi.page.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.hms.network.networkkit.api.AppContextHolder;
import com.huawei.petalmail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The agreement page that hosted-mail sign-up opens from its agreement links. */
@RunWith(RobolectricTestRunner.class)
public class MailWebViewActivityTest {
    @Test
    public void agreementPageShowsItsTitleBarWithBackArrowAndAsksForTheLightPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppContextHolder.getInstance().setContext(app); // as the hosted-mail service's start does
        // The intent of the sign-up screen's user agreement link.
        Intent intent = new Intent().setClassName(app, MailWebViewActivity.class.getName())
                .putExtra(MailWebViewActivity.INTENT_KEY_URL,
                        PetalMailAgreementUtils.buildAgreementUrl(app, "userAgreement", "GB"));
        MailWebViewActivity page = Robolectric.buildActivity(MailWebViewActivity.class, intent).setup().get();

        // The title bar is the action bar's custom view, not the platform title.
        View bar = page.getActionBar().getCustomView();
        assertTrue(bar.isShown());
        assertEquals("Mail service agreement",
                ((TextView) bar.findViewById(R.id.hwappbarpattern_title)).getText().toString());
        ImageView back = bar.findViewById(R.id.hwappbarpattern_navigation_icon);
        assertTrue(back.isShown());
        assertNotNull(back.getDrawable());
        assertEquals("Back", back.getContentDescription());

        // The page is asked for in the light mode of the screen.
        android.webkit.WebView web = page.findViewById(R.id.mywebview);
        // Polls up to 100 times at 20 ms, about 2 s in all, idling the main looper each round so
        // work posted for the load can run.
        for (int i = 0; i < 100 && Shadows.shadowOf(web).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // The loaded URL doubles as the assertion's message, so a failure shows what was asked
        // for.
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl(),
                Shadows.shadowOf(web).getLastLoadedUrl().endsWith("&bgmode=white"));

        // performClick returns true only when a click listener is set; that listener must finish
        // the page.
        assertTrue(back.performClick());
        assertTrue(page.isFinishing());
    }
}
