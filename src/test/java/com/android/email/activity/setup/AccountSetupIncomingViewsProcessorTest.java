package com.android.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.ScrollView;

import com.huawei.email.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The incoming server views as the key chooser answers them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountSetupIncomingViewsProcessorTest {
    /** The key chooser calls alias() on a binder thread; the chosen alias is shown all the same. */
    @Test
    public void aliasFromBinderThreadIsShown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The screen scrolls, so each row gets its own height.
        ScrollView scroll = new ScrollView(activity);
        View root = activity.getLayoutInflater().inflate(
                R.layout.account_setup_inout_setting_fragment, scroll, false);
        scroll.addView(root);
        activity.setContentView(scroll);
        AccountSetupIncomingViewsProcessor processor =
                new AccountSetupIncomingViewsProcessor(root, false, null);
        processor.initViews();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // A name longer than one line, so the row grows when it is shown.
        String alias = "Work mail client certificate issued by Example Corp IT";
        Throwable[] failure = new Throwable[1];
        Thread binder = new Thread(() -> {
            try {
                processor.alias(alias);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        binder.start();
        binder.join();
        ShadowLooper.idleMainLooper();

        assertNull(String.valueOf(failure[0]), failure[0]);
        CertificateSelector selector = root.findViewById(R.id.client_certificate_selector);
        assertEquals(alias, selector.getCertificate());
    }
}
