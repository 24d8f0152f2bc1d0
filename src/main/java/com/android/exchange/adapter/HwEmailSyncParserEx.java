/*
 * Default sync-parser extension whose hooks for draft changes, up-sync additions and response
 * parsing do nothing, with getDelServerIds returning null and parseResponse returning false.
 * getInstance prefers an object built by the extension loader and falls back to this base class.
 */
package com.android.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.android.emailcommon.provider.EmailContent;
import com.huawei.extension.HwExtensionUtils;

import java.io.IOException;
import java.util.ArrayList;

public class HwEmailSyncParserEx {
    public void handleDraftChange(ContentResolver resolver, ArrayList<ContentProviderOperation> ops,
        int messageFlags) { }

    public void setDraftChangeFlag(EmailSyncParser.DraftChange draftChange) {}

    public void parseChangeDraft(EmailContent.Message msg) { }

    public ArrayList<String> getDelServerIds() {
        return null;
    }

    public boolean parseResponse(EmailSyncParser parser, boolean isInsert, int flags) throws IOException {
        return false;
    }

    public void handleUpSyncAdd(ContentResolver resolver, ArrayList<ContentProviderOperation> ops, int flags) {
    }

    public static HwEmailSyncParserEx getInstance() {
        // A non-null result is cast to this type, so the loader must supply this class or a
        // subclass; null yields a new default instance.
        Object instance = HwExtensionUtils.createObj(HwEmailSyncParserEx.class);
        if (instance != null) {
            return (HwEmailSyncParserEx) instance;
        }
        return new HwEmailSyncParserEx();
    }
}
