/*
 * Default S/MIME hook for the Exchange sync parser, where every method does nothing or returns a
 * neutral value. getInstance asks HwExtensionUtils.createObj for an implementation and falls back
 * to this base class when none is returned.
 */
package com.android.exchange.adapter;

import android.content.Context;

import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.extension.HwExtensionUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class HwEmailSyncParserSmimeEx {

    public static HwEmailSyncParserSmimeEx getInstance() {
        // A null result from createObj means no extension is available, so the plain base object
        // is used.
        HwEmailSyncParserSmimeEx instance = (HwEmailSyncParserSmimeEx) HwExtensionUtils.createObj(HwEmailSyncParserSmimeEx.class);
        return instance == null ? new HwEmailSyncParserSmimeEx() : instance;
    }

    public boolean isFileSaved() {
        return false;
    }

    public void setUsedByItemOperation(boolean flag) {
    }

    public void gotoBigfileProcessIfNeeded() throws Parser.BFException {
    }

    public File createBigFile(EmailSyncParser eSP, int aid) throws IOException {
        // Returns null in this base, so no big file is created unless an implementation overrides
        // it.
        return null;
    }

    public InputStream getInputStream(File file) throws IOException {
        return null;
    }

    public void addContentId(String contentID) {
    }

    public void clearContentIds() {
    }

    public void saveMimeAttachments(ArrayList<Part> viewables) throws MessagingException {
    }

    public void setSecurityByAttName(EmailContent.Message msg, Account acct, String contentType) {
    }

    public void mimeBodyParser(MimeMessage mimeMessage, EmailContent.Message msg, byte[] messageBytes, File file) throws MessagingException {
    }

    public File changeFile(File file) {
        // Passes the file through unchanged.
        return file;
    }

    public void updateAttContentId(String name, EmailContent.Message msg, EmailContent.Attachment pendingAtt, int index) {
    }

    public void postCommit(EmailSyncParser eSP, ArrayList<EmailContent.Message> subList, Context context) {
    }
}
