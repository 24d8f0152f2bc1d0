/*
 * Tests translating an opened mail in a Robolectric device set up with the translation service's
 * package installed, its binder registered for the engine's bind intent, and the translation
 * setting on. Each test saves an account, inbox and mail through the provider before starting the
 * main screen, or drives the translation engine or settings screen directly. Static state outlives
 * a test: the language manager's instance is cleared after each test, and the engine is destroyed
 * before and after the rebinding test.
 */
package com.huawei.work.email;

import static com.huawei.work.email.MainScreenTestSupport.addAccount;
import static com.huawei.work.email.MainScreenTestSupport.addInbox;
import static com.huawei.work.email.MainScreenTestSupport.addMessage;
import static com.huawei.work.email.MainScreenTestSupport.findItem;
import static com.huawei.work.email.MainScreenTestSupport.openRow;
import static com.huawei.work.email.MainScreenTestSupport.settle;
import static com.huawei.work.email.MainScreenTestSupport.shownTexts;
import static com.huawei.work.email.MainScreenTestSupport.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.browse.ConversationItemView;
import com.android.mail.ui.ActionableToastBar;
import com.huawei.aitranslation.LocaleHelper;
import com.huawei.aitranslation.TranslateSettingsActivity;
import com.huawei.aitranslation.TranslationPrefs;
import com.huawei.email.R;
import com.huawei.hiai.translation.AITranslationEngine;
import com.huawei.hiai.translation.BaseAITranslationEngineStub;
import com.huawei.hiai.translation.InitCallback;
import com.huawei.hiai.translation.service.AiTranslationService;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.pluginresources.LanguageMgr;
import com.huawei.work.activity.AllInOneActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * Translating the open mail: the toast bar's translate icon, the AI service's stand-in bound as
 * the translation engine binds it, the translated text shown under the mail.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslateMailTest {
    /** A device with the AI service app and the translation setting on, in the China region. */
    static void aiServiceOnDevice(Context context) {
        // Region, system setting, installed package and preference are all written before any
        // screen or engine starts, so whatever reads them at start-up finds them already set.
        ShadowSystemProperties.override("ro.product.locale.region", "cn");
        Settings.System.putString(context.getContentResolver(), "email_ai_translation", "true");
        PackageInfo ai = new PackageInfo();
        ai.packageName = "com.huawei.hiai";
        Shadows.shadowOf(context.getPackageManager()).installPackage(ai);
        // Robolectric hands back the registered binder only for a bind intent equal to this one,
        // so the action and package must match the intent the engine binds with.
        Intent bind = new Intent("com.huawei.action.TRANSLATION_SERVICE").setPackage("com.huawei.hiai");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.huawei.hiai", AiTranslationService.class.getName()),
                Robolectric.setupService(AiTranslationService.class).onBind(bind));
        TranslationPrefs.get(context).setTranslateEnable(true);
    }

    @After
    public void forgetApplication() {
        // Clearing the static instance means the next test's app start builds a new language
        // manager instead of reusing this test's.
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    @Test
    public void translateIconTranslatesTheOpenMail() {
        Context context = RuntimeEnvironment.getApplication();
        aiServiceOnDevice(context);
        Account account = addAccount(context);
        Mailbox inbox = addInbox(context, account);
        EmailContent.Message mail = addMessage(context, account, inbox, "Bob", "bob@example.com",
                "Quarterly report", 1700000100000L);

        // The main screen starts only after the mail is saved, so the list's first load already
        // holds it.
        AllInOneActivity main = startMainScreen();
        ListView listView = main.getEmailModule().getController().getEmailConversationListFragment()
                .getView().findViewById(android.R.id.list);
        // Rows are matched by conversation id rather than subject. Child indexes count only
        // visible rows, so the adapter position adds the first visible position: with position 3
        // first on screen, child 1 is position 4.
        for (int i = 0; i < listView.getChildCount(); i++) {
            ConversationItemView item = findItem(listView.getChildAt(i));
            if (item != null && item.getConversation().id == mail.mId) {
                int position = listView.getFirstVisiblePosition() + i;
                listView.performItemClick(listView.getChildAt(i), position, listView.getItemIdAtPosition(position));
            }
        }
        // Opening the mail loads in the background, and the toast bar's translate icon is read
        // only once that work has settled.
        settle();

        ActionableToastBar toastBar = main.findViewById(R.id.toast_bar);
        ImageView translate = toastBar.getTranslateIcon();
        // Visibility is checked first, because clicking a hidden icon would still fire its
        // listener and hide a failure.
        assertTrue(toastBar.isTranslateVisible());
        translate.performClick();
        settle();
        // The first translation asks to agree to the statement.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // While the translation runs, the panel says so.
        Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
        // Only one main-thread task has run since the click or the statement's acceptance, so the
        // panel still shows its in-progress text.
        View translated = main.getEmailModule().getController().getTranslateContentView().get();
        assertTrue(shownTexts(translated).contains("[Translating…]"));
        settle();
        String shown = shownTexts(translated);
        // The shown texts are the failure message, so a failed check prints what the panel
        // actually showed.
        assertTrue(shown, shown.contains("[季度报告"));
        // The "translating" field went with the progress it belongs to.
        assertFalse(translated.findViewById(R.id.translating_text).isShown());
        // The target language reads the language the mail was translated to.
        Spinner target = translated.findViewById(R.id.target_language);
        // The selected item's label is the language code, while the spinner's drawn text shows the
        // language's name.
        assertEquals("zh-CHS", ((LocaleHelper.LocaleInfo) target.getSelectedItem()).getLabel());
        assertTrue(shown, shownTexts(target).contains("[Chinese"));
    }

    @Test
    public void nothingToTranslateLeavesNoTimeoutForTheNextRequest() {
        Context context = RuntimeEnvironment.getApplication();
        aiServiceOnDevice(context);
        Account account = addAccount(context);
        addMessage(context, account, addInbox(context, account), "Bob", "bob@example.com", "Memo", 1700000100000L);
        AllInOneActivity main = startMainScreen();
        openRow(main.getEmailModule().getController(), "Memo");
        TranslateContentView view = main.getEmailModule().getController().getTranslateContentView().get();
        // An empty text with id -1 is a request with nothing to translate, which must finish
        // without leaving a pending timer behind.
        view.translateAllText(-1L, null, "", null);
        settle();
        // The next request opens the panel before ten seconds have passed.
        view.showTranslateView(100);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void settingsOpenWithLargeText() {
        // The font scale is set before the activity is built so its layout is inflated at 1.75
        // times the text size.
        RuntimeEnvironment.setFontScale(1.75f);
        Context context = RuntimeEnvironment.getApplication();
        // With agreement recorded, the settings screen offers withdrawing consent, and the
        // assertion checks that text still shows at the large scale.
        TranslationPrefs.get(context).saveStatementAgreeRecord(true);
        TranslateSettingsActivity settings = Robolectric.buildActivity(TranslateSettingsActivity.class,
                new Intent(context, TranslateSettingsActivity.class)).setup().get();
        assertTrue(shownTexts(settings.getWindow().getDecorView()).contains("[Withdraw consent to translation]"));
    }

    @Test
    public void initAfterTheServiceDiedBindsTheRestartedService() {
        Context context = RuntimeEnvironment.getApplication();
        aiServiceOnDevice(context);
        List<Integer> results = new ArrayList<>();
        InitCallback callback = new InitCallback() {
            @Override
            public void onInit() {
                results.add(200);
            }

            @Override
            public void onUnInit(int errorNum) {
                results.add(errorNum);
            }
        };
        // Destroying first makes the following init bind from scratch, so the first bound
        // connection belongs to this test.
        AITranslationEngine.destroy(); // the engine of an earlier test
        AITranslationEngine.init(context, callback);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        ComponentName name = new ComponentName("com.huawei.hiai", AiTranslationService.class.getName());
        // The engine's connection is told its service died, as the platform would report it.
        app.getBoundServiceConnections().get(0).onServiceDisconnected(name);
        // The service comes back as a new one.
        Intent bind = new Intent("com.huawei.action.TRANSLATION_SERVICE").setPackage("com.huawei.hiai");
        // A new binder from a fresh service is registered for the same intent, so the next bind
        // receives it rather than the first one.
        IBinder restarted = Robolectric.setupService(AiTranslationService.class).onBind(bind);
        app.setComponentNameAndServiceForBindServiceForIntent(bind, name, restarted);

        // The engine's static stub is fetched and its init called directly with the same callback,
        // taking the re-init path a client would take after the disconnect.
        BaseAITranslationEngineStub stub = ReflectionHelpers.getStaticField(AITranslationEngine.class, "sEngineStub");
        ReflectionHelpers.callInstanceMethod(stub, "init", ReflectionHelpers.ClassParameter.from(InitCallback.class, callback));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Success is told once the restarted service has answered.
        assertEquals(Integer.valueOf(200), results.get(results.size() - 1));
        // The stub must now hold the restarted binder, not the one that died.
        assertSame(restarted, ReflectionHelpers.getField(stub, "mService"));
        // Destroying again stops the engine and its binding from carrying into later tests.
        AITranslationEngine.destroy();
    }
}
