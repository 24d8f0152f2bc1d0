/*
 * Adds S/MIME handling to an Exchange email sync parser. It detects S/MIME bodies, caches them and
 * sets security bits on the message, and it records content IDs of parsed MIME parts by attachment
 * name so matching attachments can later be marked inline. After commit it refreshes row ids and
 * stores cached secured messages. For large item-operation payloads it writes MIME data to a temp
 * file, cuts it at the first zero byte and reads it back as a stream. mMimeAttContentIds is filled
 * by saveMimeAttachments and drained by updateAttContentId; clearContentIds empties both it and
 * mContenIdList.
 */
package com.android.exchange.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.TempDirectory;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.ProviderUnavailableException;
import com.android.emailcommon.security.SmimeCacheTools;
import com.android.emailcommon.security.SmimeUtilities;
import com.android.exchange.Eas;
import com.android.exchange.eas.EasSyncMail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class HwEmailSyncParserSmimeExImpl extends HwEmailSyncParserSmimeEx {

    /**
     * Content IDs registered through addContentId; updateAttContentId will not assign an ID
     * already listed here.
     */
    private List<String> mContenIdList;
    /**
     * Set by createBigFile once a temp file has been written; no method in this class clears it,
     * so gotoBigfileProcessIfNeeded keeps throwing afterwards.
     */
    private boolean mIsSaveFile;
    /**
     * Read once when the object is built; isFileSaved asks SmimeUtilities again instead of using
     * this value.
     */
    private boolean mIsSmimeEnabled = SmimeUtilities.isSmimeEnabled();
    /**
     * Maps an attachment name, or an index-prefixed name when the plain name is taken, to its MIME
     * content ID.
     */
    private Map<String, String> mMimeAttContentIds = new HashMap<>();
    /**
     * Stays false unless set while S/MIME is enabled, and createBigFile does nothing without it.
     */
    private boolean mIsUsedByItemOperation;

    {
        mContenIdList = new ArrayList<>();
    }

    @Override
    public void mimeBodyParser(MimeMessage mime, EmailContent.Message msg, byte[] bytes, File file)
            throws MessagingException {
        // Non-S/MIME messages and a null msg are left untouched.
        if (mIsSmimeEnabled && SmimeUtilities.isSmime(mime) && msg != null) {
            // An in-memory body is cached as text decoded with the platform default charset; a
            // body already written to a file only has its path recorded.
            if (file == null) {
                SmimeCacheTools.cacheMessage(new String(bytes, Charset.defaultCharset()), msg);
            } else {
                msg.cachedMessageFileUri = file.getPath();
            }
            // Security is reset to 1 and then one bit is ORed in: enveloped gives 0x11, signed
            // gives 3. Enveloped is tested first, so it wins if both match.
            msg.mSecurity = 1;
            if (SmimeUtilities.isEnvelopedData(mime)) {
                msg.mSecurity |= 0x10;
            } else if (SmimeUtilities.isSigned(mime)) {
                msg.mSecurity |= 2;
            } else {
                LogUtils.warn("HwEmailSyncParserSmimeExImpl", "mimeBodyParser->unknown mime message");
            }
            msg.mFlagAttachment = false;
        }
    }

    @Override
    public void saveMimeAttachments(ArrayList<Part> parts) throws MessagingException {
        int len;
        Part part;
        String contentId;
        String attName;
        // len is assigned inside the condition; a null or empty list, or disabled S/MIME, records
        // nothing.
        if (mIsSmimeEnabled && parts != null && (len = parts.size()) != 0) {
            for (int i = 0; i < len; i++) {
                part = parts.get(i);
                contentId = part.getContentId();
                attName = getAttachmentName(part);
                // Parts missing either a name or a content ID are skipped.
                if (!TextUtils.isEmpty(attName) && !TextUtils.isEmpty(contentId)) {
                    // contentIds may be repeated, so one more attName check to avoid the cover each other
                    // eg: contend1-inlineAtt1.txt  contend1-inlineAtt2.txt  contend2-inlineAtt3.txt
                    if (mMimeAttContentIds.containsKey(attName)) {
                        // Example: parts a.txt(c1), a.txt(c1), b.txt(c2) give keys "a.txt",
                        // "1a.txt" and "b.txt", because index 1 is prefixed to the repeated name.
                        mMimeAttContentIds.put(i + attName, contentId);
                    } else {
                        mMimeAttContentIds.put(attName, contentId);
                    }
                }
            }
        }
    }

    @Override
    public void addContentId(String contentId) {
        mContenIdList.add(contentId);
    }

    @Override
    public void clearContentIds() {
        mMimeAttContentIds.clear();
        mContenIdList.clear();
    }

    @Override
    public void updateAttContentId(String curUserName, EmailContent.Message msg, EmailContent.Attachment att,
            int index) {
        // Runs only for an attachment that has no content ID yet, and only after
        // saveMimeAttachments has filled the map.
        if (mIsSmimeEnabled && Eas.isSmimeTrunction(curUserName) && !mMimeAttContentIds.isEmpty() &&
            att != null && TextUtils.isEmpty(att.mContentId)) {
            String attName = att.mFileName;
            String contentId = mMimeAttContentIds.get(attName);
            // The fallback key matches only when index equals the part's position in
            // saveMimeAttachments, e.g. index 1 and "a.txt" look up "1a.txt".
            if (TextUtils.isEmpty(contentId)) {
                // contentIds may be repeated, so one more attName check to avoid the cover each other
                // eg: contend1-inlineAtt1.txt  contend1-inlineAtt2.txt  contend2-inlineAtt3.txt
                attName = index + att.mFileName;
                contentId = mMimeAttContentIds.get(attName);
            }
            if (!TextUtils.isEmpty(contentId)) {
                // A content ID already registered through addContentId is not assigned again, but
                // its map entry is still removed below.
                if (!mContenIdList.contains(contentId)) {
                    if (msg != null) {
                        LogUtils.info("HwEmailSyncParserSmimeExImpl",
                                "attachment %d is inline, update contentId", index);
                        att.mContentId = contentId;
                        // The attachment now counts as inline, so its size is taken out of the
                        // message's attachment total.
                        msg.mInlineAttachmentCount++;
                        msg.mAttachmentSize -= att.mSize;
                    }
                }
                // Removing the used key makes the next attachment with the same name fall through
                // to its index-prefixed key.
                mMimeAttContentIds.remove(attName);
            }
        }
    }

    /**
     * Uses the filename parameter of Content-Disposition, falling back to the name parameter of
     * Content-Type; may return null or empty.
     */
    private String getAttachmentName(Part part) throws MessagingException {
        String attrib = "filename";
        String name = MimeUtility
                .getHeaderParameter(MimeUtility.unfoldAndDecode(part.getDisposition()), attrib);
        if (TextUtils.isEmpty(name)) {
            attrib = "name";
            name = MimeUtility.getHeaderParameter(
                    MimeUtility.unfoldAndDecode(part.getContentType()), attrib);
        }
        if (!TextUtils.isEmpty(name)) {
            name = MimeUtility.rebuildCodeForChinaRegion(name);
        }
        return name;
    }

    @Override
    public void postCommit(EmailSyncParser parser, ArrayList<EmailContent.Message> messageList, Context context) {
        // For each secured message, the row id is refreshed before the saved check and the store,
        // so both work with the id of the committed row.
        if (mIsSmimeEnabled && messageList != null) {
            int msgSize = messageList.size();
            for (int i = 0; i < msgSize; i++) {
                if (messageList.get(i).isSecured()) {
                    updateMessageWithLastId(parser, messageList.get(i));
                    if (messageList.get(i).isSaved() && context != null) {
                        SmimeCacheTools.storeCachedMessageToContentProvider(context.getContentResolver(),
                                messageList.get(i));
                    }
                }
            }
        }
    }

    private void updateMessageWithLastId(EmailSyncParser parser, EmailContent.Message msg) {
        Cursor c = null;
        try {
            c = parser.getServerIdCursor(msg.mServerId, EmailContent.ID_PROJECTION);
            // When several rows share the server ID, the last row's id is taken; with no row, mId
            // keeps its old value.
            if (c != null && c.moveToLast()) {
                msg.mId = c.getLong(0);
            }
        } catch (ProviderUnavailableException | SQLiteException e) {
            LogUtils.error("HwEmailSyncParserSmimeExImpl",
                    "updateMessageWithLastId: " + e.getClass().getName());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Copies the parsed file into a new temp file up to its first zero byte and deletes the
     * original on success; on an IO error the partial copy is deleted and the original is
     * returned.
     */
    @Override
    public File changeFile(File parsedBigFile) {
        File changeFile = null;
        // With S/MIME disabled or a null file, the input is returned unchanged and nothing is
        // deleted.
        if (!mIsSmimeEnabled || parsedBigFile == null) {
            return parsedBigFile;
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            changeFile = File.createTempFile("smime-message", ".cache",
                    TempDirectory.getTempDirectory());
            fis = new FileInputStream(parsedBigFile);
            fos = new FileOutputStream(changeFile);
            readFile(fis, fos);
        } catch (IOException e) {
            LogUtils.error("HwEmailSyncParserSmimeExImpl", "ChangeFile failed -> IOException happened.");
            if (changeFile != null && changeFile.exists() && !changeFile.delete()) {
                LogUtils.warn("HwEmailSyncParserSmimeExImpl", "temp file del failed");
            }
            changeFile = parsedBigFile;
        } finally {
            // Closes are nested so the input stream is still closed when closing the output fails.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtils.error("HwEmailSyncParserSmimeExImpl", "changeFile -> close out stream failed");
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            LogUtils.error("HwEmailSyncParserSmimeExImpl",
                                    "changeFile -> close in stream failed");
                        }
                    }
                }
            } else {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        LogUtils.error("HwEmailSyncParserSmimeExImpl", "changeFile -> close in stream failed");
                    }
                }
            }
            // The original is deleted only when a new file replaced it; after a failure changeFile
            // is parsedBigFile and is kept.
            if (changeFile != parsedBigFile && parsedBigFile.exists() && !parsedBigFile.delete()) {
                LogUtils.warn("HwEmailSyncParserSmimeExImpl",
                        "big file del failed");
            }
        }
        return changeFile;
    }

    // Copies the input up to the first zero byte.
    private void readFile(FileInputStream fis, FileOutputStream fos) throws IOException {
        byte[] buff = new byte[4096];
        int len = 0;
        boolean isNull = false;
        while (true) {
            len = fis.read(buff);
            if (len < 0) {
                // end of file reached without a zero byte
                return;
            }
            // A zero-length read is retried instead of being treated as end of input.
            if (len == 0) {
                LogUtils.warn("HwEmailSyncParserSmimeExImpl", "changeFile->read <= 0， continue");
                continue;
            }
            // Example: a read of 10 bytes with a zero at index 6 sets len to 6, writes bytes 0 to
            // 5 and then returns.
            for (int i = 0; i < len; i++) {
                if (buff[i] == 0) {
                    len = i;
                    isNull = true;
                    break;
                }
            }
            fos.write(buff, 0, len);
            if (isNull) {
                return;
            }
        }
    }

    @Override
    public File createBigFile(EmailSyncParser parser, int ready) throws IOException {
        // Only item operations with ready of at least 20971520 (20 × 1024 × 1024) spill to a file;
        // otherwise null is returned.
        if (mIsSmimeEnabled && mIsUsedByItemOperation && parser != null &&
                ready >= 20971520) {
            File tmpFile = File.createTempFile("smime-message", ".cache",
                    TempDirectory.getTempDirectory());
            FileOutputStream fileoutstream = new FileOutputStream(tmpFile);
            try {
                parser.saveMimeDataToFile(fileoutstream);
            } finally {
                // Set in finally, so a save that throws still marks the file as saved, though the
                // exception propagates and tmpFile is not returned.
                mIsSaveFile = true;
                try {
                    fileoutstream.close();
                } catch (IOException e) {
                    LogUtils.error("HwEmailSyncParserSmimeExImpl",
                            "close outputStream failed -> IOException");
                }
            }
            return tmpFile;
        }
        return null;
    }

    @Override
    public void gotoBigfileProcessIfNeeded() throws Parser.BFException {
        // Throws BFException to leave the normal parse path once createBigFile has saved the data.
        if (mIsSmimeEnabled && mIsSaveFile) {
            LogUtils.info("HwEmailSyncParserSmimeExImpl", "Smime save big file normal process");
            throw new Parser.BFException();
        }
    }

    @Override
    public boolean isFileSaved() {
        return SmimeUtilities.isSmimeEnabled() && mIsSaveFile;
    }

    @Override
    public InputStream getInputStream(File mCreateFile) throws IOException {
        FileInputStream fileinstream = null;
        // Returns null when S/MIME is disabled or no file is given.
        if (mIsSmimeEnabled && mCreateFile != null) {
            try {
                fileinstream = new FileInputStream(mCreateFile);
                @SuppressWarnings("resource")
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
                // The whole file is copied into memory so the file stream can be closed in
                // finally.
                IOUtils.copy(fileinstream, buffer);
                return new ByteArrayInputStream(buffer.toByteArray());
            } catch (OutOfMemoryError e) { // copy too big, file-> memory-> stream
                // Just continue to use mCreateFile as an inputStream
                return new FileInputStream(mCreateFile);
            } finally {
                IOUtils.closeQuietly(fileinstream);
            }
        }
        return null;
    }

    @Override
    public void setUsedByItemOperation(boolean isUsedByItemOperation) {
        // Ignored when S/MIME is disabled, so mIsUsedByItemOperation stays false.
        if (mIsSmimeEnabled) {
            mIsUsedByItemOperation = isUsedByItemOperation;
        }
    }

    @Override
    public void setSecurityByAttName(EmailContent.Message message, Account account, String fileReference) {
        // Each guard returns without changing the message.
        if (!mIsSmimeEnabled) {
            return;
        }
        if (TextUtils.isEmpty(fileReference)) {
            return;
        }
        if (!EasSyncMail.canSetSecurityByAttName(account)) {
            return;
        }
        if (message == null) {
            return;
        }
        // A signed name gives security 3 and an encrypted one gives 0x11, both with mFlagLoaded 2;
        // any other name only logs a warning.
        if (isSigned(fileReference)) {
            message.mSecurity = 1;
            message.mSecurity |= 2;
            message.mFlagLoaded = 2;
        } else if (isEncrypted(fileReference)) {
            message.mSecurity = 1;
            message.mSecurity |= 0x10;
            message.mFlagLoaded = 2;
        } else {
            LogUtils.warn("HwEmailSyncParserSmimeExImpl", "setSecurityByAttName->unknown file name");
        }
    }

    private boolean isSigned(String fileReference) {
        // Lowercasing with Locale.ENGLISH makes "SMIME.P7S" match and avoids locale-specific case
        // rules.
        return fileReference.toLowerCase(Locale.ENGLISH).equals("smime.p7s");
    }

    private boolean isEncrypted(String fileReference) {
        return fileReference.toLowerCase(Locale.ENGLISH).equals("smime.p7m");
    }
}
