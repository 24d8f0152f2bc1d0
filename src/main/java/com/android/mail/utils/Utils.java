/*
 * Static helpers in groups: device and window checks built on the Configuration, DisplayMetrics
 * and system resources; full-screen layout and paddings; font-scale capping; text, HTML and URI
 * helpers; menu helpers; activity starts that catch failures; and intents into this app's main
 * screen. The only mutable state is a few volatile statics: the device's smallest width, a
 * multi-window flag and three entry-point flags. Each is written by its setter and read by its
 * getter with no lock, so a reader sees the latest write, but writes to separate flags are not
 * grouped.
 */
package com.android.mail.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Account;
import com.android.mail.providers.Address;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.google.android.mail.common.html.parser.HtmlTree;
import com.huawei.email.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** UI helpers: device and window sizes, font scale, safe activity starts, view intents. */
public final class Utils {
    private static final String TAG = "MailUtils";
    /** Font scale from which the UI uses its large-font layouts. */
    private static final float BIG_FONT_SCALE = 1.75f;
    /**
     * Smallest width in dp from which a screen counts as a tablet, for the device and for the
     * current configuration alike.
     */
    private static final int TABLET_MIN_DP = 600;
    /** Label of the clip a recipient chip carries while dragged. */
    private static final String CHIP_DRAG_LABEL = "recipient_chip";

    private static volatile boolean sIsEnterFromFa;
    private static volatile boolean sIsEnterFromGlobalSearch;
    private static volatile boolean sIsEnterFromHiVoiceSearch;
    private static volatile boolean sInMultiWindowMode;
    /**
     * -1 until setDeviceSize runs; isTabletDevice falls back to the system resources'
     * configuration meanwhile.
     */
    private static volatile int sDeviceSmallestWidthDp = -1;

    private Utils() {
    }

    // ---- device and window ----

    public static void setDeviceSize(Context context) {
        // Later tablet checks use this value; it changes only when this is called again.
        sDeviceSmallestWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
    }

    public static boolean isTabletDevice() {
        // A device check, unlike useTabletUI, which reads the configuration passed in and can
        // differ in split screen. Example: a device at 600 dp is a tablet, one at 599 is not.
        int dp = sDeviceSmallestWidthDp >= 0 ? sDeviceSmallestWidthDp
                : Resources.getSystem().getConfiguration().smallestScreenWidthDp;
        return dp >= TABLET_MIN_DP;
    }

    public static boolean isPadFromProperty(Resources res) {
        // True when either the device or the current configuration is tablet-sized.
        return isTabletDevice() || useTabletUI(res);
    }

    public static boolean useTabletUI(Resources res) {
        return res.getConfiguration().smallestScreenWidthDp >= TABLET_MIN_DP;
    }

    public static boolean useTabletUIforPad(Resources res) {
        // Both the current configuration and the device must be tablet-sized.
        return useTabletUI(res) && isTabletDevice();
    }

    public static boolean useTabletContactViewForPad(Resources res) {
        return useTabletUIforPad(res) && isLandscape(res);
    }

    public static boolean isPhoneUiMode(Resources res) {
        return !useTabletUI(res);
    }

    public static boolean shouldPhotoSwitchEffective(Resources res) {
        // Photo switching applies on phone-sized configurations and in landscape; only a
        // tablet-sized portrait configuration is left out.
        return !useTabletUI(res) || isLandscape(res);
    }

    public static boolean isEnableAnim(Resources res) {
        // Ignores res and reads the animator setting, false when the system animation scale is
        // turned off.
        return android.animation.ValueAnimator.areAnimatorsEnabled();
    }

    /** Wi-Fi only tablets have no telephony. */
    public static boolean isWifiOnlyVersionForPad(Context context) {
        return isTabletDevice()
                && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** A foldable with an 18:9 inner screen: a tablet-sized screen in a phone-shaped window. */
    public static boolean is18V9(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // Example: 1080 x 2160 gives 2160*9 = 19440 against 1080*18 = 19440, so it counts;
        // shortSide > 0 stops empty metrics from passing, since 0*18 is never above anything.
        return shortSide > 0 && isTabletDevice() && longSide * 9 >= shortSide * 18;
    }

    public static boolean isPcMode() {
        return false;
    }

    /** Whether the activity shows on the device's own screen (not a projected desktop). */
    public static boolean isDisplayOnSelf(Context context) {
        return !isPcMode();
    }

    public static boolean isEmui111OrLatter() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isRunningJellybeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isRunningKitkatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isRunningSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** Setup wizard still running: the device is not provisioned. */
    public static boolean isOobeState(Context context) {
        // The default 1 makes a missing setting count as provisioned.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1) == 0;
    }

    public static boolean isWebViewDisabled() {
        try {
            // The call only probes whether WebView code loads; its result is ignored and any
            // RuntimeException means WebView cannot be used.
            WebView.findAddress("");
            return false;
        } catch (RuntimeException e) {
            LogUtils.warn(TAG, "WebView unavailable");
            return true;
        }
    }

    private static boolean isLandscape(Resources res) {
        return res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLoadLandscapeLayout(Context context) {
        // Multi-window keeps the portrait layout even when the configuration reports landscape.
        return isLandscape(context.getResources()) && !isInMultWindowMode(context);
    }

    public static boolean isInMultWindowMode(Context context) {
        // Asks the activity itself; any other context counts as not in multi-window. It neither
        // reads nor updates the flag set by setInMultiWindowMode.
        return context instanceof Activity && ((Activity) context).isInMultiWindowMode();
    }

    public static boolean isInMultiWindowMode() {
        return sInMultiWindowMode;
    }

    public static void setInMultiWindowMode(boolean inMultiWindowMode) {
        sInMultiWindowMode = inMultiWindowMode;
    }

    public static int getCurrentRotation(Context context) {
        WindowManager wm = context.getSystemService(WindowManager.class);
        // A missing WindowManager falls back to ROTATION_0.
        return wm == null ? Surface.ROTATION_0 : wm.getDefaultDisplay().getRotation();
    }

    public static DisplayMetrics getScreenDisplayMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics includes the system bars, unlike getWindowWidth and getWindowHeight,
        // which use the resources' metrics.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    public static int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getWindowHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getActivityWindowWidth(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Before the first layout the decor view's width is 0, so the resources' width stands in.
        return decor.getWidth() > 0 ? decor.getWidth() : getWindowWidth(activity);
    }

    public static boolean isWindowWidthEnough(int minDp, Activity activity) {
        return activity.getResources().getConfiguration().screenWidthDp >= minDp;
    }

    private static int getSystemDimen(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when the platform has no such resource, and the size is then 0.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        // 0 when the platform config says no navigation bar is shown.
        return isNavigationBarExist(context) ? getSystemDimen(context, "navigation_bar_height") : 0;
    }

    public static boolean isNavigationBarExist(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && res.getBoolean(id);
    }

    public static int getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        // 0 when the theme has no actionBarSize; complexToDimensionPixelSize converts its value to
        // pixels for this display.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static int getSubTabHeight(Context context, View subTab) {
        // Falls back to the measured height while the view is not yet laid out.
        return subTab.getHeight() > 0 ? subTab.getHeight() : subTab.getMeasuredHeight();
    }

    public static int getHwBottomNavigationViewHeight(Resources res) {
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        // Unlike getNavigationBarHeight, this does not check whether the bar is shown.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getEmptyViewsHeight(ImageView icon, TextView text) {
        // measure(0, 0) passes UNSPECIFIED specs, so each view reports its natural size regardless
        // of its parent.
        icon.measure(0, 0);
        text.measure(0, 0);
        return icon.getMeasuredHeight() + text.getMeasuredHeight();
    }

    /** Top margin that centers the empty views (of the given height) in the window's free area. */
    public static int getEmptyIconMarginTop(Context context, Resources res, int viewsHeight, boolean hasActionBar) {
        // Example: window 2000 px, status bar 80, action bar 150 and views 400 leave 1370, so the
        // margin is 685; negative free space gives 0.
        int free = getWindowHeight(context) - getStatusBarHeight(context)
                - (hasActionBar ? getActionBarHeight(context) : 0) - viewsHeight;
        return Math.max(0, free / 2);
    }

    // ---- full screen and paddings ----

    public static void setActivityFullScreen(Activity activity) {
        Window window = activity.getWindow();
        // LAYOUT_FULLSCREEN lets content draw under the status bar and LAYOUT_STABLE keeps insets
        // steady as bars show or hide; the transparent status bar then shows that content.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
    }

    /** Lays phone activities out under the status bar; tablets keep the system layout. */
    public static void setActivityFullScreenIfNeeded(Activity activity) {
        if (!useTabletUI(activity.getResources())) {
            setActivityFullScreen(activity);
        }
    }

    /** Pads the toolbar by the status bar height where the activity is laid out full screen. */
    public static void updateToolbarTopPadding(Activity activity, View toolbar) {
        if (toolbar == null) {
            return;
        }
        // Uses the same useTabletUI test as setActivityFullScreenIfNeeded, so the status-bar
        // padding pairs with the full-screen layout.
        int top = useTabletUI(activity.getResources()) ? 0 : getStatusBarHeight(activity);
        toolbar.setPadding(toolbar.getPaddingLeft(), top, toolbar.getPaddingRight(), toolbar.getPaddingBottom());
    }

    public static void updateViewTopPadding(Activity activity, View view, int top) {
        if (view != null) {
            view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    public static void setNavigationBarColor(Window window, boolean isDark) {
        window.setNavigationBarColor(isDark ? android.graphics.Color.BLACK : android.graphics.Color.WHITE);
    }

    public static Drawable getBackgroundLargeLight(Context context) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true);
        return new ColorDrawable(tv.data);
    }

    public static boolean isLiveWallpaper(Context context) {
        // getWallpaperInfo is non-null only for a live wallpaper.
        return WallpaperManager.getInstance(context).getWallpaperInfo() != null;
    }

    public static Optional<Bitmap> getWallpaper(Context context) {
        try {
            // No wallpaper gives an empty Optional, as does any RuntimeException from the
            // wallpaper service, a refused permission included.
            Drawable drawable = WallpaperManager.getInstance(context).getDrawable();
            return Optional.ofNullable(drawable == null ? null
                    : drawableToBitmap(context, drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        } catch (RuntimeException e) {
            LogUtils.warn(TAG, "getWallpaper failed");
            return Optional.empty();
        }
    }

    public static Bitmap drawableToBitmap(Context context, Drawable drawable, int width, int height) {
        // Sizes below 1 are raised to 1, since createBitmap rejects zero or negative sizes and
        // drawables without an intrinsic size report -1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // ---- fonts ----

    public static float getFontScale() {
        // Read from the system resources, so it reflects the global setting rather than any
        // per-context override.
        return Resources.getSystem().getConfiguration().fontScale;
    }

    public static boolean isBigFontScale() {
        // Example: a scale of 1.75 or more counts as big, 1.5 does not.
        return getFontScale() >= BIG_FONT_SCALE;
    }

    /** Caps a text view's size at the big font scale so large fonts do not break the layout. */
    public static void adaptFontSize(TextView view) {
        adaptTextSize(view, BIG_FONT_SCALE);
    }

    public static void adaptDoubleFontSize(TextView view) {
        adaptTextSize(view, 2f);
    }

    public static void adaptButtonFontSize(Button button, float maxScale) {
        adaptTextSize(button, maxScale);
    }

    public static void adaptHwButtonSize(Button button, float maxScale) {
        adaptTextSize(button, maxScale);
    }

    private static void adaptTextSize(TextView view, float maxScale) {
        float scale = getFontScale();
        if (view == null || scale <= maxScale) {
            return;
        }
        // getTextSize already includes the font scale, so multiplying by maxScale / scale gives
        // the size at the cap: 42 px at scale 2.0 with a cap of 1.75 becomes 36.75 px. Null views
        // and views at or below the cap are left alone.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * maxScale / scale);
    }

    // ---- text ----

    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** Keeps a left-to-right text (a number) in order inside a right-to-left language. */
    public static String generateMirrorLanguageText(String text) {
        // Wraps the text in U+202A (left-to-right embedding) and U+202C (pop directional
        // formatting); null stays null.
        return text == null ? null : "\u202A" + text + "\u202C";
    }

    public static String formatPlural(Context context, int resId, int count) {
        // The quantity string is chosen by count and count is also formatted into it, so the
        // resource must take one integer argument.
        return String.format(context.getResources().getQuantityString(resId, count), count);
    }

    /** Time of day for today (with the dawn/night words before 6 and after 18), else the date. */
    public static String convertTimeToBeDetailer(Context context, long time, int dawnRes, int nightRes) {
        // Any other day shows a numeric date only, with no time.
        if (!DateUtils.isToday(time)) {
            return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
        }
        String clock = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);
        // A 24-hour clock gets no dawn or night word.
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            return clock;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Example: 05:30 uses dawnRes, 18:00 and later use nightRes, 06:00 to 17:59 show the bare
        // clock; both resources take the clock text as their one argument.
        if (hour < 6) {
            return context.getString(dawnRes, clock);
        }
        return hour >= 18 ? context.getString(nightRes, clock) : clock;
    }

    /** Removes inline style blocks and attributes from HTML that may not be shown as HTML. */
    public static String filterHtmlStyle(String html) {
        if (html == null) {
            return null;
        }
        // The first pass drops whole style elements across lines (the s flag); the second drops
        // style attributes with quoted values.
        return html.replaceAll("(?is)<style[^>]*>.*?</style>", "").replaceAll("(?i)\\sstyle\\s*=\\s*(\"[^\"]*\"|'[^']*')", "");
    }

    public static HtmlTree getHtmlTree(String html) {
        return HtmlTree.parse(html);
    }

    public static boolean shouldShowAttIcon(boolean hasAttachments, boolean allAttachmentIsInline) {
        return hasAttachments && !allAttachmentIsInline;
    }

    public static Address getAddress(Map<String, Address> cache, String emailStr) {
        Address address;
        // Locks the map for both lookup and insert, so callers sharing it get one parsed Address
        // per string; a string that parses to null is not cached and is parsed again next time.
        synchronized (cache) {
            address = cache.get(emailStr);
            if (address == null) {
                address = Address.getEmailAddress(emailStr);
                if (address != null) {
                    cache.put(emailStr, address);
                }
            }
        }
        return address;
    }

    public static Uri getValidUri(String uri) {
        // Null or empty gives Uri.EMPTY instead of a parse.
        return TextUtils.isEmpty(uri) ? Uri.EMPTY : Uri.parse(uri);
    }

    public static Uri appendVersionQueryParameter(Context context, Uri uri) {
        // The version is -1 when the package lookup fails.
        return uri.buildUpon().appendQueryParameter("appVersion", Integer.toString(getVersionCode(context))).build();
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    // ---- menus ----

    public static void setMenuItemVisibility(Menu menu, int itemId, boolean visible) {
        // A null menu or an id not in it is ignored.
        MenuItem item = menu == null ? null : menu.findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    public static void setMenuItemEnabled(Menu menu, int itemId, boolean enabled) {
        MenuItem item = menu == null ? null : menu.findItem(itemId);
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    // ---- intents ----

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean safeStartActivity(Context context, Intent intent) {
        return safeStartActivity(context, intent, TAG);
    }

    /** Starts the activity; logs under the tag and returns false when nothing handles the intent. */
    public static boolean safeStartActivity(Context context, Intent intent, String tag) {
        try {
            if (!(context instanceof Activity)) {
                // A start from a context that is not an activity needs NEW_TASK; the flag is added
                // to the caller's own intent object.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            // Only a missing handler or a refused start is caught and logged by class name; other
            // exceptions still propagate.
            LogUtils.warn(tag, "safeStartActivity failed: " + e.getClass().getSimpleName());
            return false;
        }
    }

    public static boolean safeStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            LogUtils.warn(TAG, "safeStartActivityForResult failed");
            return false;
        }
    }

    public static boolean safeStartActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        try {
            fragment.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            LogUtils.warn(TAG, "safeStartActivityForResult failed");
            return false;
        }
    }

    public static void setIntentDataAndTypeAndNormalize(Intent intent, Uri data, String type) {
        intent.setDataAndTypeAndNormalize(data, type);
    }

    public static boolean isCreateCalendarEventIntentAvailable(Context context) {
        // True when some activity handles ACTION_INSERT on calendar events.
        return isIntentAvailable(context, new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI));
    }

    /** Opens the calendar's new-event screen with the title filled in. */
    public static void launchEvent(Activity activity, String title) {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title);
        // When no calendar app handles it, this only logs and returns.
        safeStartActivity(activity, intent);
    }

    /** The main screen showing a folder of an account. */
    public static Intent createViewFolderIntent(Context context, Uri folderUri, Account account) {
        // Both are required; null tells the caller no intent was built.
        if (folderUri == null || account == null) {
            LogUtils.warn(TAG, "createViewFolderIntent: missing folder or account");
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, folderUri);
        intent.setClassName(context, "com.huawei.work.activity.AllInOneActivity");
        // NEW_TASK with CLEAR_TASK replaces the task's existing activities with the main screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("folderUri", folderUri);
        intent.putExtra("account", account.serialize());
        return intent;
    }

    /** The main screen showing a conversation of a folder. */
    public static Intent createViewConversationIntent(Context context, Conversation conversation, Uri folderUri,
            Account account) {
        Intent intent = createViewFolderIntent(context, folderUri, account);
        if (intent != null && conversation != null) {
            // The conversation URI replaces the folder URI as data, which stays in the folderUri
            // extra; with no conversation the folder intent is returned as is, and null stays
            // null.
            intent.setData(conversation.uri);
            intent.putExtra("conversationUri", conversation);
        }
        return intent;
    }

    public static android.accounts.Account findAccount(String accountName, android.accounts.Account[] accounts) {
        if (accounts != null) {
            for (android.accounts.Account account : accounts) {
                // Names compare ignoring case and the first match wins; a null name, array or
                // entry finds nothing.
                if (account != null && accountName != null && accountName.equalsIgnoreCase(account.name)) {
                    return account;
                }
            }
        }
        return null;
    }

    public static boolean isFolderSyncable(Folder folder) {
        // Virtual folders (capability 4096) hold no mail of their own; of them only the inbox syncs.
        return folder != null && (!folder.supportsCapability(4096) || folder.isInbox());
    }

    public static boolean isChipRecipientDrag(DragEvent event) {
        ClipDescription description = event == null ? null : event.getClipDescription();
        // A drag counts as a recipient chip only when its clip label equals CHIP_DRAG_LABEL; an
        // event without a clip description does not.
        return description != null && TextUtils.equals(CHIP_DRAG_LABEL, description.getLabel());
    }

    public static void showToastWhenSend(Context context, long accountId, boolean show) {
        if (show) {
            Toast.makeText(context, R.string.sending_message, Toast.LENGTH_SHORT).show();
        }
    }

    // ---- entry points ----

    public static boolean getIsEnterFromFa() {
        return sIsEnterFromFa;
    }

    public static void setIsEnterFromFa(boolean value) {
        sIsEnterFromFa = value;
    }

    public static boolean getIsEnterFromGlobalSearch() {
        return sIsEnterFromGlobalSearch;
    }

    public static void setIsEnterFromGlobalSearch(boolean value) {
        sIsEnterFromGlobalSearch = value;
    }

    public static boolean getIsEnterFromHiVoiceSearch() {
        return sIsEnterFromHiVoiceSearch;
    }

    public static void setIsEnterFromHiVoiceSearch(boolean value) {
        sIsEnterFromHiVoiceSearch = value;
    }
}
