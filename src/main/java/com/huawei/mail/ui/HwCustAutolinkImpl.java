/*
 * Intercepts link taps in a conversation web view and, when the matching system-property flag is
 * on, turns mailto, geo and content links into dialogs instead of normal loading. A mailto link
 * opens a contact dialog. A geo link offers a choice between opening a map activity and inserting
 * the address into a contact. A content link carries a date string that can become a calendar
 * event or be copied to the clipboard. The subject given to setSubject becomes the event title,
 * and the date dialog is kept in a field so cancelAlertDialog can dismiss it later.
 */
package com.huawei.mail.ui;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.baseutils.LogUtils;
import com.android.email.HwCustUtilityImpl;
import com.android.mail.ui.AbstractConversationWebViewClient;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.CommonHelper;
import com.huawei.tmr.util.TMRManagerProxy;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;

public class HwCustAutolinkImpl extends HwCustAutolink {
    private static final String TAG = "HwCustAutolinkImpl";

    private static final String PHYSICAL_ADDRESS_SCHEME = "geo";

    private static final String PHONE_ACCOUNT_TYPE = "com.android.huawei.phone";

    private static final String PHONE_ACCOUNT_NAME = "Phone";

    /**
     * Title for calendar events created from date links; when it is null or empty, no title extra
     * is added.
     */
    private String mSubject;

    /**
     * Read once when the class loads. The value is compared ignoring case, so "TRUE" also enables
     * mailto handling, and the "false" default leaves it off.
     */
    private static final boolean IS_SUPPORT_EMAILADDR = "true".equalsIgnoreCase(
            (String) HwUtility.operateSystemPropertiesString("ro.config.hw_email_hyperlink", "false", "get"));

    /**
     * Compared case-sensitively with equals, so only the exact text "true" enables date links.
     */
    private static final boolean IS_SUPPORT_DATE_LINKIFY = "true"
            .equals((String) HwUtility.operateSystemPropertiesString("ro.config.email_date_linkify", "false", "get"));

    /**
     * Holds only the date dialog. The address dialog is never stored, so cancelAlertDialog cannot
     * close it.
     */
    private AlertDialog mAlertDialog;

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    /**
     * Returns true when a URL matches an enabled prefix, which tells the web view the load was
     * handled. Any other URL returns false and loads normally. The checks run in the order mailto,
     * geo, content, and the first match wins. For example, "geo:0,0?q=x" with the address flag off
     * falls through to the date check, fails it because it lacks the "content" prefix, and returns
     * false.
     */
    @Override
    public boolean shouldOverrideUrlLoading(AbstractConversationWebViewClient abstractConversationWebViewClient,
                                            WebView view, String url, Activity activity) {
        if (IS_SUPPORT_EMAILADDR && !TextUtils.isEmpty(url) && url.startsWith("mailto")) {
            Uri emailUri = Uri.parse(url);

            CommonHelper.createContactDialog(activity,
                    (ViewGroup) activity.findViewById(android.R.id.content).getRootView(),
                    emailUri.getSchemeSpecificPart(), emailUri.getSchemeSpecificPart(), null, true);
            return true;
        } else if (HwCustUtilityImpl.IS_SUPPORT_PHYSICAL_ADDRESS && !TextUtils.isEmpty(url) &&
                url.startsWith(PHYSICAL_ADDRESS_SCHEME)) {
            openOrSaveAddress(abstractConversationWebViewClient, view, url, activity);
            return true;
        } else if (IS_SUPPORT_DATE_LINKIFY && !TextUtils.isEmpty(url) && url.startsWith("content")) {
            createEventOrCopyDate(activity, url);
            return true;
        }
        return false;
    }

    /**
     * Item 0 opens the map and item 1 saves to contacts; any other index only logs. The cancel
     * button has no listener, so it just dismisses the dialog.
     */
    private void openOrSaveAddress(AbstractConversationWebViewClient abstractConversationWebViewClient,
                                   WebView view, final String url, final Activity activity) {
        String openAddress = activity.getResources().getString(R.string.open_address);
        String saveAddress = activity.getResources().getString(R.string.save_address);
        String action_choose = activity.getResources().getString(R.string.action_choose);
        String cancel = activity.getResources().getString(R.string.cancel);
        final String[] mapOptionsList = {openAddress, saveAddress};
        AlertDialog.Builder optinsDialog = new AlertDialog.Builder(activity);
        optinsDialog.setTitle(action_choose);
        optinsDialog.setItems(mapOptionsList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        openMapApplication(url, activity);
                        break;
                    case 1:
                        saveToContacts(url, activity);
                        break;
                    default:
                        LogUtils.debug(TAG, "No option selected");
                        break;
                }
            }
        });
        optinsDialog.setNegativeButton(cancel, null);
        AlertDialog dialog = optinsDialog.create();
        dialog.show();
    }

    /**
     * Takes everything after the first "q=" in the decoded query and opens an insert-or-edit
     * contact screen. The address goes in as an "other" postal address in the fixed phone account.
     * For example, "geo:0,0?q=1+Main+St" yields the query "q=1 Main St" and the address "1 Main
     * St".
     */
    private void saveToContacts(String url, Activity activity) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Uri mapUrl = Uri.parse(url);
        if (mapUrl == null) {
            return;
        }

        final String queryString = mapUrl.getQuery();
        if (TextUtils.isEmpty(queryString)) {
            return;
        }

        int startIndex = queryString.indexOf("q=");
        // Returns when "q=" is absent or nothing follows it. For example, the query "q=" has
        // length 2, which equals startIndex + 2, so it returns.
        if (startIndex < 0 || queryString.length() <= startIndex + 2) {
            return;
        }

        String address = queryString.substring(startIndex + 2);
        Account account = new Account(PHONE_ACCOUNT_NAME, PHONE_ACCOUNT_TYPE);
        Intent intentSaveCon = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intentSaveCon.setType("vnd.android.cursor.item/contact");
        intentSaveCon.putExtra(ContactsContract.Intents.Insert.EXTRA_ACCOUNT, account);
        intentSaveCon.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
        intentSaveCon.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds
                .StructuredPostal.TYPE_OTHER);
        intentSaveCon.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            activity.startActivity(intentSaveCon);
        } catch (android.content.ActivityNotFoundException ex) {
            LogUtils.error(TAG, "ActivityNotFoundException while launching activity");
        }
    }

    /**
     * Views the geo URI. If an activity in this app's own package handles it, the intent is pinned
     * to that activity; otherwise it stays implicit and the system chooses.
     */
    public void openMapApplication(final String url, Activity activity) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Uri mapUrl = Uri.parse(url);
        if (mapUrl == null) {
            return;
        }

        Intent intentOpenApp = new Intent(Intent.ACTION_VIEW, mapUrl);
        PackageManager pckManager = null;
        // If this fails, the error is logged and the intent is still launched without the
        // own-package lookup.
        try {
            pckManager = activity.getPackageManager();
        } catch (UnsupportedOperationException uoe) {
            LogUtils.error(TAG, "Exception while getting package manager");
        }

        if (pckManager != null) {
            List<ResolveInfo> list = pckManager.queryIntentActivities(intentOpenApp, PackageManager.MATCH_DEFAULT_ONLY);
            String currentPkg = activity.getPackageName();
            ActivityInfo settingApp = null;
            // The first resolved activity from the current package wins, and the search stops
            // there.
            for (ResolveInfo resolveInfo : list) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (currentPkg.equals(activityInfo.packageName)) {
                    settingApp = activityInfo;
                    break;
                }
            }
            if (settingApp != null) {
                intentOpenApp.setClassName(settingApp.packageName, settingApp.name);
            }
        }

        try {
            activity.startActivity(intentOpenApp);
        } catch (android.content.ActivityNotFoundException e) {
            LogUtils.error(TAG, "Exception while launching activity");
        }
    }

    /**
     * The dialog title is the decoded date string. Item 0 builds a calendar event from the
     * original URL, and item 1 copies the decoded string. With a null activity, no dialog is
     * shown.
     */
    private void createEventOrCopyDate(Activity activity, final String urlString) {
        if (activity == null) {
            return;
        }

        String createEvent = activity.getResources().getString(R.string.create_calendar_event);
        String copyClipBoard = activity.getResources().getString(R.string.copy_to_clipboard);
        final String dateString = getTimeStringfromUrl(urlString);
        final String[] optionsList = {createEvent, copyClipBoard};
        AlertDialog.Builder optionsDialog = new AlertDialog.Builder(activity);
        optionsDialog.setTitle(dateString);
        optionsDialog.setItems(optionsList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        createCalendarEvent(activity, urlString);
                        break;
                    case 1:
                        copyToClipBoard(activity, dateString);
                        break;
                    default:
                        LogUtils.debug(TAG, "No option selected");
                        break;
                }
            }
        });
        // Replaces any earlier reference, so cancelAlertDialog only reaches the most recent date
        // dialog.
        mAlertDialog = optionsDialog.create();
        mAlertDialog.show();
    }

    /**
     * Sends an explicit edit intent to the calendar package's EditEventActivity. The begin time
     * comes from getTimes, which yields -1 when the text cannot be converted.
     */
    private void createCalendarEvent(final Activity activity, String urlString) {
        if (null == activity) {
            return;
        }
        Intent intentNewEvent = new Intent(Intent.ACTION_EDIT);
        String type = "vnd.android.cursor.item/event";
        intentNewEvent.setType(type);
        intentNewEvent.setClassName(HwUtils.getCalendarPackageName(),
                "com.android.calendar.EditEventActivity");
        if (!TextUtils.isEmpty(mSubject)) {
            intentNewEvent.putExtra(CalendarContract.Events.TITLE, mSubject);
        }
        try {
            String timeStr = getTimeStringfromUrl(urlString);
            long milliTimes = getTimes(timeStr);
            intentNewEvent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, milliTimes);
            activity.startActivity(intentNewEvent);
        } catch (android.content.ActivityNotFoundException e) {
            LogUtils.error(TAG, "Exception while launching activity");
        } catch (NumberFormatException ne) {
            LogUtils.error(TAG, "Exception while parsing date");
        }
    }

    private String getTimeStringfromUrl(String urlString) {
        String dateTimeString = urlString.replaceFirst(".*/([^/?]+).*", "$1");
        // Backslashes become forward slashes before URL decoding. Decoding also turns '+' into a
        // space.
        if (!TextUtils.isEmpty(dateTimeString) && dateTimeString.contains("\\")) {
            dateTimeString = dateTimeString.replace("\\", "/");
        }
        try {
            dateTimeString = URLDecoder.decode(dateTimeString, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            LogUtils.error(TAG, "Exception while UTF-8 decoding");
        }
        return dateTimeString;
    }

    /**
     * Parses the text relative to the current time and returns the first Date in milliseconds. It
     * returns -1 when the result is null or empty or when the call throws, including
     * NoSuchMethodError from a library that lacks the method.
     */
    private long getTimes(String oriString) {
        Date[] date = null;
        try {
            date = TMRManagerProxy.convertDate(oriString, System.currentTimeMillis());
        } catch (NoSuchMethodError er) {
            LogUtils.error(TAG, "lib error >>> NoSuchMethodError");
        } catch (Exception e) {
            LogUtils.error(TAG, "Convert Date error.");
        }

        if (date != null && date.length != 0) {
            return date[0].getTime();
        } else {
            return -1;
        }
    }

    /**
     * Does nothing for a null activity or an empty string; otherwise the text is put on the
     * clipboard with the label "text".
     */
    private void copyToClipBoard(Activity activity, String dateString) {
        if (activity == null || TextUtils.isEmpty(dateString)) {
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("text", dateString);
        clipboardManager.setPrimaryClip(clipData);
    }

    /**
     * Does nothing when no date dialog was created or it is no longer showing.
     */
    public void cancelAlertDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }
}
