/*
 * Reads and writes app-wide mail settings in a single private SharedPreferences file through one
 * lazily created instance. Each getter supplies its own default for a key that was never written.
 * Every setter goes through put, which writes one key and applies it. Setting chat mode also marks
 * it as known, so readers can tell an explicit choice from the default.
 */
package com.android.email;

import android.content.Context;
import android.content.SharedPreferences;

/** The app-wide settings of the mail app, kept in one SharedPreferences file. */
public class Preferences {
    /**
     * Renaming the file would leave every saved setting behind in the old file.
     */
    private static final String NAME = "AndroidMail.Main";

    private static final String ASK_BEFORE_DELETE = "ask_before_delete";
    private static final String ALWAYS_BCC_SELF = "always_bcc_self";
    private static final String AGGREGATION = "conversation_aggregation";
    private static final String SNIPPET_LINES = "snippet_lines";
    private static final String DISPLAY_PICTURES = "display_pictures";
    private static final String CHAT_MODE = "chat_mode";
    private static final String KNOWN_CHAT_MODE = "known_chat_mode";
    private static final String DIALOG_NOT_REMIND = "chat_dialog_not_remind";
    private static final String DIALOG_SHOW_NUM = "chat_dialog_show_num";
    private static final String SHOW_DIALOG_TIME = "chat_dialog_show_time";
    private static final String FIRST_ENTER_GUIDE_PAGE = "first_enter_guide_page";
    private static final String LAST_SCAN_FILE_TIME = "last_scan_file_time";
    private static final String UPGRADE_CHAT_ID = "upgrade_chat_id";
    private static final int DEFAULT_SNIPPET_LINES = 1;

    private static Preferences sPreferences;

    private final SharedPreferences mSharedPreferences;

    private Preferences(Context context) {
        mSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** Lazy singleton; the application context of the first caller opens the file. */
    public static synchronized Preferences getPreferences(Context context) {
        if (sPreferences == null) {
            sPreferences = new Preferences(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sPreferences;
    }

    /**
     * Gives raw access to the same file for keys that are not wrapped here.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return getPreferences(context).mSharedPreferences;
    }

    /**
     * Only Boolean, Integer and Long values are handled; anything else reaches the Long cast in
     * the last branch.
     */
    private void put(String key, Object value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putLong(key, (Long) value);
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after a setter sees the new value.
        editor.apply();
    }

    public boolean isAskBeforeDelete() {
        // The default is true, so a fresh install asks before deleting.
        return mSharedPreferences.getBoolean(ASK_BEFORE_DELETE, true);
    }

    public void setAskBeforeDelete(Boolean value) {
        put(ASK_BEFORE_DELETE, value);
    }

    public boolean isAlwaysBccSelf() {
        return mSharedPreferences.getBoolean(ALWAYS_BCC_SELF, false);
    }

    public void setAlwaysBccSelf(Boolean value) {
        put(ALWAYS_BCC_SELF, value);
    }

    public boolean isAggregationOn() {
        return mSharedPreferences.getBoolean(AGGREGATION, false);
    }

    public void setAggregationSwitch(Boolean value) {
        put(AGGREGATION, value);
    }

    public int getSnippetLines() {
        // The value is 1 when it was never set.
        return mSharedPreferences.getInt(SNIPPET_LINES, DEFAULT_SNIPPET_LINES);
    }

    public void setSnippetLines(int lines) {
        put(SNIPPET_LINES, lines);
    }

    public boolean getDisplayPictures() {
        return mSharedPreferences.getBoolean(DISPLAY_PICTURES, true);
    }

    public boolean isChatMode() {
        return mSharedPreferences.getBoolean(CHAT_MODE, false);
    }

    /** Sets chat mode; the user has then made a choice, so the mode counts as known. */
    public void setChatMode(boolean chatMode) {
        put(CHAT_MODE, chatMode);
        // Nothing in this class sets the known flag back to false.
        put(KNOWN_CHAT_MODE, true);
    }

    public boolean isKnownChatMode() {
        // The flag stays false until setChatMode has been called once.
        return mSharedPreferences.getBoolean(KNOWN_CHAT_MODE, false);
    }

    public boolean isDialogNotRemind() {
        return mSharedPreferences.getBoolean(DIALOG_NOT_REMIND, false);
    }

    public void setDialogNotRemind(boolean notRemind) {
        put(DIALOG_NOT_REMIND, notRemind);
    }

    public int getDialogShowNum() {
        // The count is 0 when it was never stored.
        return mSharedPreferences.getInt(DIALOG_SHOW_NUM, 0);
    }

    public void setDialogShowNum(int num) {
        put(DIALOG_SHOW_NUM, num);
    }

    public long getShowDialogTime() {
        // The time is 0 when it was never stored.
        return mSharedPreferences.getLong(SHOW_DIALOG_TIME, 0L);
    }

    public void setShowDialogTime(long time) {
        put(SHOW_DIALOG_TIME, time);
    }

    public int getFirstEnterGuidePage() {
        // The default is 1, not 0.
        return mSharedPreferences.getInt(FIRST_ENTER_GUIDE_PAGE, 1);
    }

    public void setFirstEnterGuidePage(int page) {
        put(FIRST_ENTER_GUIDE_PAGE, page);
    }

    public long getLastScanFileTime() {
        // The time is 0 until a scan time is first stored.
        return mSharedPreferences.getLong(LAST_SCAN_FILE_TIME, 0L);
    }

    public void setLastScanFileTime(long time) {
        put(LAST_SCAN_FILE_TIME, time);
    }

    public boolean isUpgradeChatId() {
        return mSharedPreferences.getBoolean(UPGRADE_CHAT_ID, false);
    }

    public void setUpgradeChatId(boolean upgrade) {
        put(UPGRADE_CHAT_ID, upgrade);
    }
}
