/*
 * Provides no-op hooks for the item-operations fetch parser. getInstance asks HwExtensionUtils for
 * an implementation of this class and falls back to a plain instance, so callers never get null
 * and, without an extension, every call does nothing.
 */
package com.android.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.extension.HwExtensionUtils;

import java.util.ArrayList;

public class HwItemOperationsFetchParserEx {
    public static HwItemOperationsFetchParserEx getInstance() {
        HwItemOperationsFetchParserEx instance =
                (HwItemOperationsFetchParserEx) HwExtensionUtils
                        .createObj(HwItemOperationsFetchParserEx.class);
        if (instance == null) {
            instance = new HwItemOperationsFetchParserEx();
        }
        return instance;
    }

    /**
     * Each hook here is empty; HwItemOperationsFetchParserExImpl overrides them with S/MIME
     * behaviour.
     */
    public void storeCachedMessage(EmailContent.Message message, Context context, String messageId) {

    }

    public void updateInLineAttachments(Context context, Account account, EmailContent.Message message,
            ArrayList<ContentProviderOperation> ops, ContentProviderOperation.Builder builder) {

    }

    public void updateSecurity(EmailContent.Message message, ContentProviderOperation.Builder builder) {

    }
}
