/*
 * Shows the translation feature's privacy statement. onCreate picks a localized HTML file through
 * PrivacyUtils and parses a language and country from the folder name it returns. initViews then
 * uses that locale to fill the header text and a long-form update date from string resources
 * resolved in that locale. mLanguage and mCountry are the shared state, so the parse has to happen
 * before initViews runs. During OOBE the system bars are hidden, links stay inert and the
 * privacy-center link is not offered; otherwise a "check more" link opens the data privacy center
 * when the launch permission is held.
 */
package com.huawei.aitranslation;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.UiUtilities;
import com.android.mail.R;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class TranslatePrivacyStatement extends BaseHwToolbarActivity {
    private static final String TAG = "TranslatePrivacyStatement";

    private static final String PRIVACY_CENTER_CLASS_NAME =
            "com.huawei.dataprivacycenter.MainActivity";
    private static final String PRIVACY_CENTER_PACKAGE_NAME = "com.huawei.systemmanager";
    private static final String LAUNCH_PRIVACY_CENTER_PERMISSION =
            "com.huawei.dataprivacycenter.permission.LAUNCH_DATA_PRIVACY_CENTER";

    /**
     * These feed the deprecated Date(int, int, int) constructor, which reads the year as an offset
     * from 1900 and the month as zero-based, so they are not literal calendar values; the
     * timestamp is computed once, in the default time zone, when the class loads.
     */
    private static final int UPDATE_DATE_YEAR = 120;
    private static final int UPDATE_DATE_MONTH = 11;
    private static final int UPDATE_DATE_DAY = 25;
    private static final long UPDATE_TIME_OF_TRANSLATE_STATEMENT =
            new Date(UPDATE_DATE_YEAR, UPDATE_DATE_MONTH, UPDATE_DATE_DAY).getTime();

    /**
     * Language and country codes parsed from the HTML folder name; both feed the Locale used for
     * the date format and for every string lookup.
     */
    private String mLanguage = "en";
    private String mCountry = "";
    private View mSubRoot;

    private TextView mTvCheckMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isOOBE = Utils.isOobeState(this);
        if (isOOBE) {
            hideSystemBars(getWindow());
        }
        setContentView(R.layout.translate_privacy_statement);
        final TextView webView = findViewById(R.id.web_text);
        // The returned name serves both as the path segment under html/ and as the source of the
        // language and country codes parsed below.
        String lanCountry = PrivacyUtils.getFolderName(this, "translate_notification_privacy.html");
        String translatePrivacyFile =
                "html/" + lanCountry + File.separator + "translate_notification_privacy.html";
        if (TextUtils.isEmpty(translatePrivacyFile)) {
            LogUtils.w(TAG, "The translate_notification_privacy.html file is empty.");
            finish();
            return;
        }

        // Example: "zh-rCN" gives language "zh", the index moves from 2 to 4 and the country
        // becomes "CN". "en" with no dash sets only the language, and "en-r" leaves the country
        // empty because 4 is not below the length 4.
        int countrySplitIndex = lanCountry.indexOf("-");
        if (countrySplitIndex == -1) {
            mLanguage = lanCountry;
        } else {
            mLanguage = lanCountry.substring(0, countrySplitIndex);
            countrySplitIndex += 2; // skip the separator and the region prefix character
            if (countrySplitIndex < lanCountry.length()) {
                mCountry = lanCountry.substring(countrySplitIndex);
            }
        }
        // Must run after the parse above, since updateDate and the header text read mLanguage and
        // mCountry.
        initViews();
        Spanned previewHtml =
                Html.fromHtml(PrivacyUtils.getStringFromHtmlFile(this, translatePrivacyFile,
                        isOOBE));
        webView.append(PrivacyUtils.resetSpannedHtml(this, previewHtml));

        // in OOBE state,the web_text can not react to touch events
        if (!isOOBE) {
            webView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void initViews() {
        // mSubRoot is looked up first because the notch listener below is attached to it.
        mSubRoot = UiUtilities.getView(this, R.id.scroll_view);
        initHwToolbar();
        initializeActionBar();
        NotchAdapterUtils.initNotchScreenListener(this, mSubRoot);
        initCheckMoreToPrivacyCenter();
        updateDate();

        final TextView textView = findViewById(R.id.header_text);
        String text = getStringByLanguageCountry(
                mLanguage, mCountry, R.string.translate_notification_content_privacy);
        textView.setText(text);
    }

    /**
     * The toolbar's up arrow (android.R.id.home) closes the statement; every other item goes to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens this screen by explicit class name inside the caller's own package through
     * Utils.safeStartActivity; a null context is only logged.
     */
    public static void actionPrivacyStatement(Context context) {
        if (context == null) {
            LogUtils.w(TAG, "actionTranslateNotice: context is null!");
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(),
                "com.huawei.aitranslation.TranslatePrivacyStatement");
        Utils.safeStartActivity(context, intent, TAG);
    }

    /**
     * Clears the title and shows the up arrow, which onOptionsItemSelected turns into finish();
     * nothing happens when there is no action bar.
     */
    private void initializeActionBar() {
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setTitle("");
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The link is only made visible and clickable outside OOBE and when this app holds the
     * privacy-center launch permission; in the other cases it is looked up but left as the layout
     * defines it.
     */
    private void initCheckMoreToPrivacyCenter() {
        mTvCheckMore = findViewById(R.id.check_more);
        if (Utils.isOobeState(this)) {
            return;
        }
        if (checkSelfPermission(LAUNCH_PRIVACY_CENTER_PERMISSION)
                == PackageManager.PERMISSION_DENIED) {
            //cannot start data privacy center
            return;
        }
        mTvCheckMore.setVisibility(View.VISIBLE);
        mTvCheckMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Explicit component in the system manager package, so the intent targets that one
                // activity.
                intent.setClassName(PRIVACY_CENTER_PACKAGE_NAME, PRIVACY_CENTER_CLASS_NAME);
                Utils.safeStartActivity(TranslatePrivacyStatement.this, intent, TAG);
            }
        });
    }

    // to set update date
    private void updateDate() {
        // Formats the fixed update time as a long date in the parsed locale and inserts it into
        // the asr_update_time string resolved in the same locale.
        final Date date = new Date(UPDATE_TIME_OF_TRANSLATE_STATEMENT);
        final TextView view = findViewById(R.id.update_date_txt);
        DateFormat dateFormat =
                DateFormat.getDateInstance(DateFormat.LONG,
                        new Locale(mLanguage, mCountry));
        String updateTime = getStringByLanguageCountry(
                mLanguage, mCountry, R.string.asr_update_time, dateFormat.format(date));
        view.setText(updateTime);
    }

    private void hideSystemBars(Window window) {
        if (window == null) {
            LogUtils.w(TAG, "hideSystemBars window illegal.");
            return;
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The flags are ORed in so visibility flags already set on the window are kept; with
        // sticky immersive mode, bars swiped into view hide again by themselves.
        layoutParams.systemUiVisibility |=
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        window.setAttributes(layoutParams);
    }

    /**
     * Resolves a string in the given locale by building locale-specific app resources. If those
     * can't be built or the lookup throws, it falls back to the activity's own resources with the
     * same format arguments.
     */
    private String getStringByLanguageCountry(String language, String country,
            int resId, Object... formatArgs) {
        Locale locale = new Locale(language, country);

        PackageManager pm = getApplicationContext().getPackageManager();
        String appPackageName = getPackageName();
        Resources res = getApplicationResource(pm, appPackageName, locale);
        if (res == null) {
            //didn't get the resource in given language, so use default one
            return getResources().getString(resId, formatArgs);
        }
        // Both catch branches only log, which leaves text null so the return below uses the
        // default resources.
        String text = null;
        try {
            text = res.getString(resId, formatArgs);
        } catch (Resources.NotFoundException e) {
            LogUtils.e(TAG, "getStringByLanguageCountry->exception : %s",
                    e.getClass().getName());
        } catch (Exception e) {
            LogUtils.e(TAG, "getStringByLanguageCountry->Unknown exception : %s",
                    e.getClass().getName());
        }
        return (text == null) ?
                getResources().getString(resId, formatArgs) : text;
    }

    /**
     * Returns null only if getResourcesForApplication fails. If building the localized resources
     * throws, the app's resources are returned without the locale applied.
     */
    private static Resources getApplicationResource(PackageManager pm,
            String packageName, Locale locale) {
        Resources res = null;
        try {
            res = pm.getResourcesForApplication(packageName);
            // The configuration is copied before the locale is set, so the Resources from the
            // package manager keep their own configuration; the new Resources shares their assets
            // and display metrics.
            Configuration conf = new Configuration(res.getConfiguration());
            conf.locale = locale;
            res = new Resources(res.getAssets(), res.getDisplayMetrics(), conf);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "getApplicationResource->exception : %s", e.getClass().getName());
        } catch (Exception e) {
            LogUtils.e(TAG, "getApplicationResource->Unknown exception : %s",
                    e.getClass().getName());
        }
        return res;
    }
}
