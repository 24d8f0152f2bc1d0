/*
 * Saves and restores rich HTML signatures whose inline images are kept as local files for each
 * account. saveSignature finds each img src and copies each non-http image into the account's
 * directory under the database path. It then stores the file keys as one '@'-joined preference
 * string and writes the HTML to the account with those file URLs turned into cid: references.
 * Last, it deletes files that are no longer listed. getImageSignatureWithLocalPath turns cid:
 * references back into file URLs, and updateInlineAttFromSignature rebuilds attachment records for
 * the images still present in edited content. Two directory layouts are handled: database path,
 * separator, id; and an older one with no separator, which getDataBaseSignatureDir migrates into
 * the newer one.
 */
package com.huawei.email.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.emailcommon.utility.TextUtilities;
import com.android.emailcommon.utility.Utility;
import com.android.mail.preferences.AccountPreferences;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.LabelUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * RichSignatureHelper
 */

public class RichSignatureHelper {

    private static final String RICH_SIGNATURE_HELPER_TAG = "RichSignatureHelper";

    /**
     * Ends every saved file name, and it is also the marker that getSignatureAttName searches for
     * to cut out the key.
     */
    private static final String SIGNATURE_IMAGE_ATTACHMENT_FILE_NAME_SUBFFIX = ".jpg";

    /**
     * Start of every saved or cached image name; a key is this prefix plus the number, without
     * directory or suffix.
     */
    private static final String SIGNATURE_IMAGE_ATTACHMENT_FILE_NAME_PREFIX =
            "com_android_email_Account_signature_";

    /**
     * Joins keys in the preference string; the string begins with it, so a split yields an empty
     * first element that readers skip.
     */
    private static final String SIGNATURE_IMAGE_ATTACHMENT_FILE_NAME_SEPERATOR = "@";

    /**
     * In the stored HTML, this prefix plus a key stands in for a local file URL.
     */
    private static final String SIGNATURE_CID_PREFIX = "cid:";

    /**
     * Prepended to canonical paths so that attachmentList entries and rewritten src values are
     * file URLs.
     */
    private static final String SIGNATURE_IMAGE_ATTACHMENT_PATH_SCHEME = "file://";

    /**
     * The greedy .* lets one match run from the first <img to the last > on a line, so it may hold
     * several tags; SRC_IN_IMG then scans the whole match for each src.
     */
    private static final Pattern IMG_IN_BODY =
            Pattern.compile("<img\\s+.*src\\s*=\\s*\"([^\"]+)\".*>", Pattern.CASE_INSENSITIVE);

    /**
     * Group 2 is the src value without its quotes.
     */
    private static final Pattern SRC_IN_IMG =
            Pattern.compile("(src\\s*)=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);

    private RichSignatureHelper() {
    }

    /**
     * Copies the image at attPath into the account's signature directory and returns its canonical
     * path. Returns "" when the path or context is missing, the directory cannot be made or the
     * copy fails. File names are the prefix, a millis-based number not yet used in the directory
     * and ".jpg", whatever the source type.
     */
    private static String saveSignatureImagAttToLocal(Context context, long accountId,
                                                      String attPath) {
        InputStream in = null;
        OutputStream out = null;
        String outputAttPath = "";
        if(TextUtils.isEmpty(attPath) || context == null){
            LogUtils.warn(RICH_SIGNATURE_HELPER_TAG,
                    "saveSignatureImagAtt--> attPath is null or context == null direct return");
            return outputAttPath;
        }
        ContentResolver resolver = context.getContentResolver();
        try {
            // The src value is parsed as a URI and opened through the resolver, which serves
            // content: and file: URIs.
            Uri uri = Uri.parse(attPath);
            in = resolver.openInputStream(uri);
            // Creates the directory if needed and migrates the older layout into it; an empty
            // result means the directory could not be made.
            Optional<File> allFile = getDataBaseSignatureDir(accountId);
            if(!allFile.isPresent()){
                return outputAttPath;
            }

            File signatureImageDir = allFile.get();
            if (signatureImageDir.exists() && signatureImageDir.isDirectory()) {
                long stamp = System.currentTimeMillis();
                String fileName;
                // Increments the stamp until the name is unused; for example, if prefix1700.jpg
                // exists, prefix1701.jpg is tried next.
                do {
                    fileName = SIGNATURE_IMAGE_ATTACHMENT_FILE_NAME_PREFIX
                            + stamp++
                            + SIGNATURE_IMAGE_ATTACHMENT_FILE_NAME_SUBFFIX;
                } while (new File(signatureImageDir, fileName).exists());
                outputAttPath = signatureImageDir.getCanonicalPath() + File.separator + fileName;
                out = new FileOutputStream(outputAttPath);
                // Copies the stream into the new file, then passes the written path to
                // LabelUtils.setLabelS3WithECE.
                HwUtils.saveAttachment(in, out);
                LabelUtils.setLabelS3WithECE(context,outputAttPath);
            }
        } catch (IOException e) {
            LogUtils.warn(RICH_SIGNATURE_HELPER_TAG,"saveSignatureImagAttToLocal-->IOException");
            // An empty result makes saveSignature skip this src and leave it unchanged in the
            // HTML.
            outputAttPath = "";
        }

        finally {
            // Runs on every path, including the early return when no directory is available.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        return outputAttPath;
    }

    /**
     * Returns the account directory (database path, separator, id) and creates it when absent. If
     * the older directory with no separator exists, its files are copied in and that directory is
     * deleted. A failure there is only logged, and the new directory is still returned.
     */
    private static Optional<File> getDataBaseSignatureDir(long accountId){
        File signatureImageDir =
 new File(HwUtils.getDatabasePath() + File.separator + accountId );
        if (!signatureImageDir.exists() || !signatureImageDir.isDirectory()) {
            if (!signatureImageDir.mkdirs()) {
                LogUtils.info(RICH_SIGNATURE_HELPER_TAG, "mkdirs failed");
                return Optional.empty();
            } else {
                LogUtils.info(RICH_SIGNATURE_HELPER_TAG, "mkdirs success");
            }
        }
        // With database path P and id 5, this is P5, whereas the directory above is P/5.
        File signatureImageDirOld =
            new File(HwUtils.getDatabasePath() + accountId);
        if (signatureImageDirOld.exists() && signatureImageDirOld.isDirectory()) {
            try{
                FileUtils.copyDirectory(signatureImageDirOld ,signatureImageDir);
                FileUtils.deleteDirectory(signatureImageDirOld);
            }catch (IOException e) {
                LogUtils.error(RICH_SIGNATURE_HELPER_TAG,
                        "getDataBaseSignatureDir copyDirectory IOException");
            }
        }
        return Optional.of(signatureImageDir);
    }

    /**
     * 将html截取body里面的内容，用于用户展示
     * @param html html string
     * @return html inner body
     */
    public static String getSignatureContent(String html) {
        // Null or empty input returns an empty string without calling getHtmlInBody.
        if(TextUtils.isEmpty(html)){
            LogUtils.warn(RICH_SIGNATURE_HELPER_TAG,"getSignatureContent-->html is empty direct return");
            return "";
        }
        return TextUtilities.getHtmlInBody(html);
    }
    /**
     * 1、保存富文本签名图片到本地 2、将信息保存到xml中
     * @param account email account
     * @param content html string
     * @param context conttext
     * @return signature string
     */
    public static String saveSignature(Context context, Account account, String content) {
        if(context == null || account == null){
            LogUtils.warn(RICH_SIGNATURE_HELPER_TAG,"saveSignatureTemplate-->context == null or account == null direct return ");
            return "";
        }
        // Empty content is still saved. The stored signature becomes empty, and the preference key
        // is left as it was because the list is empty. Every file in the account directory is then
        // deleted, since the file count differs from zero.
        if(TextUtils.isEmpty(content)){
            LogUtils.warn(RICH_SIGNATURE_HELPER_TAG,"saveSignatureTemplate-->html is empty");
            content = "";
        }
        // Maps each original src to the file URL of its copy; the replace loop below uses these
        // entries.
        Map<String, String> oldToNewSrcAttMap = new HashMap<String, String>();
        String outputAttPath;
        Matcher imgMatcher = IMG_IN_BODY.matcher(content);
        ArrayList<String> attachmentList = new ArrayList<String>();
        long accountId = account.mId;
        while (imgMatcher.find()) {
            Matcher srcMatcher = SRC_IN_IMG.matcher(imgMatcher.group());
            while (srcMatcher.find()) {
                String srcStr = srcMatcher.group(2);
                // 网络图片不保存到本地
                if (!srcStr.toLowerCase(Locale.ENGLISH).startsWith("http")) {
                    String savedPath = saveSignatureImagAttToLocal(context, accountId, srcStr);
                    if (TextUtils.isEmpty(savedPath)) {
                        continue;
                    }
                    outputAttPath =
                            SIGNATURE_IMAGE_ATTACHMENT_PATH_SCHEME
                                    + savedPath;
                    // A src seen twice is copied twice; the map keeps the second URL, but both
                    // URLs go into attachmentList, so both files survive cleanup.
                    oldToNewSrcAttMap.put(srcStr, outputAttPath);
                    attachmentList.add(outputAttPath);
                }
            }
        }
        // Order matters: the key list is stored first, and cleanup runs last so it compares the
        // directory with the files just written.
        saveSignatureAttListToXml(context, account, attachmentList);
        Set<String> oldSrcAtt = oldToNewSrcAttMap.keySet();
        for (String oldSrc : oldSrcAtt) {
            // String.replace swaps every occurrence, so the returned content keeps local file URLs
            // while the stored copy gets cid: references.
            content = content.replace(oldSrc, oldToNewSrcAttMap.get(oldSrc));
        }
        saveSignatureContentToDatabase(context, account, content, attachmentList);
        deleteUselessSignatureCache(accountId, attachmentList);
        EmailBigDataReport.reportData(1150, "");
        return content;
    }

    /**
     * 保存签名文件的key到xml中 这里需要的key仅仅是签名文件名，不携带后缀名和目录
     */
    private static void saveSignatureAttListToXml(Context context, Account account,
                                                  ArrayList<String> attachmentList) {
        // An empty list returns without writing, so any earlier key string stays in the
        // preferences.
        if(null == attachmentList || attachmentList.size() == 0){
            LogUtils.warn(RICH_SIGNATURE_HELPER_TAG,"saveSignatureAttListToXml--> attachmentList is null direct return");
            return;
        }
        int len = attachmentList.size();
        String attlistString = "";
        for (int i = 0; i < len; i++) {
            // Builds a string of the form '@keyA@keyB', one key per saved file in list order.
            attlistString += SIGNATURE_IMAGE_ATTACHMENT_FILE_NAME_SEPERATOR
                    + getSignatureAttName(attachmentList.get(i));
        }
        AccountPreferences accountPreferences =
                                new AccountPreferences(context, account.getEmailAddress());
        LogUtils.debug(RICH_SIGNATURE_HELPER_TAG, "setSignatureInlineImageKey->attlistString: "
                            + attlistString);
        accountPreferences.setSignatureInlineImageKey(attlistString);
    }

    private static String getSignatureAttName(String signatureAtt) {
        if(TextUtils.isEmpty(signatureAtt)){
            return "";
        }
        int suffixStart = signatureAtt.indexOf(SIGNATURE_IMAGE_ATTACHMENT_FILE_NAME_SUBFFIX);
        int prefixEnd = signatureAtt.lastIndexOf(File.separator) + 1;
        if(!(prefixEnd >= 0 && suffixStart >= prefixEnd &&suffixStart <= signatureAtt.length())){
            return "";
        }
        return signatureAtt.substring(prefixEnd, suffixStart);
    }

    /**
     * Replaces each saved file URL in content with 'cid:' plus its key and writes the result to
     * the account's signature column. The caller's string is unchanged because strings are
     * immutable.
     */
    private static void saveSignatureContentToDatabase(Context context, Account account,
                                                       String content, ArrayList<String> attachmentList) {
        int len = attachmentList.size();
        for (int i = 0; i < len; i++) {
            String attName = SIGNATURE_CID_PREFIX + getSignatureAttName(attachmentList.get(i));
            content = content.replace(attachmentList.get(i), attName);
        }
        LogUtils.debug(RICH_SIGNATURE_HELPER_TAG,
                "saveSignatureContentToXml->signature: " + content);
        ContentValues values = new ContentValues();
        values.put("signature", content);
        account.update(context, values);
    }

    /**
     * Deletes files in the newer-layout directory whose file URL, built from the canonical
     * directory path, is not in attachmentList.
     */
    private static void deleteUselessSignatureCache(long accountId,
                                                    ArrayList<String> attachmentList) {
        File signatureImageDir =
                new File(HwUtils.getDatabasePath() + File.separator  + accountId );
        try {
            if (attachmentList != null && signatureImageDir.exists()
                    && signatureImageDir.isDirectory()) {
                String[] files = signatureImageDir.list();
                // When the file count equals the list size, no file is examined or deleted.
                if (files != null && files.length != attachmentList.size()) {
                    for (int i = 0; i < files.length; i++) {
                        // Names are rebuilt the same way saveSignatureImagAttToLocal built them
                        // (scheme, canonical directory, name), so kept files compare equal.
                        if (!attachmentList.contains(SIGNATURE_IMAGE_ATTACHMENT_PATH_SCHEME
                                + signatureImageDir.getCanonicalPath() + File.separator
                                + files[i])) {
                            File attUselessCache = new File(signatureImageDir.getCanonicalPath()
                                    + File.separator + files[i]);
                            if (attUselessCache.exists() && !attUselessCache.delete()) {
                                LogUtils.warn(RICH_SIGNATURE_HELPER_TAG,
                                        "deleteUselessSignatureCache delete failed");
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            LogUtils.error(RICH_SIGNATURE_HELPER_TAG,"deleteUselessSignatureCache IOException");
        }
    }
    /**
     * 获取带签名图片的html，返回的html格式为 <div id="hw_signature"></div>
     * @param context context
     * @param account email account
     * @return string
     */
    public static String getImageSignatureWithLocalPath(Context context, Account account) {
        if (context == null || account == null) {
            LogUtils.warn(RICH_SIGNATURE_HELPER_TAG,"getImageSignatureWithLocalPath->content " +
                    "== null or account == null,direct return");
            return "";
        }
        // The stored signature holds cid:key references, which the loop below turns back into file
        // URLs.
        String imageSignature = account.getSignature();
        if(TextUtils.isEmpty(imageSignature)){
            LogUtils.warn(RICH_SIGNATURE_HELPER_TAG,"getImageSignatureWithLocalPath->imageSignature is empty,direct return");
            return "";
        }
        LogUtils.debug(RICH_SIGNATURE_HELPER_TAG,"getImageSignatureWithLocalPath->imageSignature: "
                            + imageSignature);
        AccountPreferences accountPreferences =
                                new AccountPreferences(context, account.getEmailAddress());
        String lisString = accountPreferences.getSignatureInlineImageKey();
        String[] attNameArray = lisString.split(SIGNATURE_IMAGE_ATTACHMENT_FILE_NAME_SEPERATOR);
        String localPath;
        long accountId = account.mId;
        for (String attName : attNameArray) {
            if (!TextUtils.isEmpty(attName)) {
                localPath = getImgAttLocalPath(attName, accountId);
                imageSignature = imageSignature.replace(SIGNATURE_CID_PREFIX + attName, localPath);
            }
        }
        // The wrapper div is added on each call and is not part of the stored value.
        imageSignature = "<div id=\"hw_signature\">" + imageSignature + "</div>";
        return imageSignature;
    }

    /**
     * Update attachments information for inlined signature images， 根据富文本签名更新附件
     */
    public static void updateInlineAttFromSignature(Context context, Account account,
                                                    ArrayList<EmailContent.Attachment> attachments, String signatureContent) {
        if(context == null || account == null || attachments == null){
            LogUtils.warn(RICH_SIGNATURE_HELPER_TAG,"updateInlineAttFromSignature--->context == " +
                    "null or account == null or attachments == null direct return");
            return;
        }
        if(TextUtils.isEmpty(signatureContent)){
            LogUtils.warn(RICH_SIGNATURE_HELPER_TAG,"updateInlineAttFromSignature--->signatureContent is empty");
            signatureContent = "";
        }
        LogUtils.debug(RICH_SIGNATURE_HELPER_TAG,
                "updateInlineAttFromSignature->account.getSignature: " + account.getSignature() + " signatureContent: " + signatureContent);
        // Clears the caller's list first, so the list ends up holding only the signature images
        // found below.
        attachments.clear();
        AccountPreferences accountPreferences =
                            new AccountPreferences(context, account.getEmailAddress());
        String attNameListKey = accountPreferences.getSignatureInlineImageKey();
        LogUtils.debug(RICH_SIGNATURE_HELPER_TAG,
                "updateInlineAttFromSignature->getSignatureInlineImageKey: "
                + attNameListKey);
        String[] attNameArray = attNameListKey.split(SIGNATURE_IMAGE_ATTACHMENT_FILE_NAME_SEPERATOR);
        for (String attName : attNameArray) {
            // The path is built before the empty-key check, but an empty key is never added.
            String localPath = getImgAttLocalPath(attName, account.mId);
            // 只添加未被删除的附件
            if (!TextUtils.isEmpty(attName) && signatureContent.contains(localPath)) {
                attachments.add(loadSignatureImageAttachmentInfo(context, Uri.parse(localPath)));
            }
        }
    }

    /**
     * Builds an attachment record for a local image. The name comes from
     * Utility.getContentFileName and the size from the file for file: URIs. The MIME type is
     * inferred from the URI, with the extension as a fallback. Returns null on null input or on a
     * SecurityException.
     */
    private static EmailContent.Attachment loadSignatureImageAttachmentInfo(Context context, Uri imageUri) {
        if (context == null || imageUri == null) {
            LogUtils.warn(RICH_SIGNATURE_HELPER_TAG,
                    "loadSignatureImageAttachmentInfo->context == null or uri == null " +
                            "direct return");
            return null;
        }
        String fileName;
        String mimeType = null;
        long size;
        try {
            fileName = Utility.getContentFileName(context, imageUri);
            size = getSignatureImageFileSizeFromUri(imageUri);
        } catch (SecurityException e) {
            LogUtils.warn(RICH_SIGNATURE_HELPER_TAG,
                            "loadSignatureImageAttachmentInfo->happen SecurityException");
            return null;
        }
        EmailContent.Attachment attachment = new EmailContent.Attachment();
        attachment.mFileName = fileName;
        attachment.mContentUri = imageUri.toString();
        try {
            mimeType = AttachmentUtilities.inferMimeTypeForUri(context, imageUri);
        } catch (IllegalArgumentException e) {
            LogUtils.warn(RICH_SIGNATURE_HELPER_TAG, "loadAttachmentInfo-> " + e.getMessage());
        }

        // No mime type? Try getting one from the file extension
        if (TextUtils.isEmpty(mimeType) && !TextUtils.isEmpty(fileName)) {
            mimeType = AttachmentUtilities.inferMimeType(fileName, "");
        }
        attachment.mMimeType = mimeType;
        // The content id is the file name up to its first '.', which equals the key used in cid:
        // references; for example, 'pre42.jpg' gives 'pre42'.
        attachment.mContentId = fileName.substring(0, fileName.indexOf("."));
        attachment.mUiState = 3;
        // The size is cast to int, and the downloaded size is set to the same value.
        attachment.mSize = (int) size;
        attachment.mUiDownloadedSize = (int) size;
        attachment.mUiDestination = 0;
        return attachment;
    }

    /**
     * Only file: URIs are measured. Any other scheme or a null path gives 0, and File.length also
     * returns 0 for a missing file.
     */
    private static long getSignatureImageFileSizeFromUri(Uri uri) {
        long size = 0;
        String scheme = uri.getScheme();
        if(ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)){
            String path = uri.getPath();
            if(path != null){
                File file = new File(path);
                size = file.length();
            }
        }
        return size;
    }

    private static String getImgAttLocalPath(String attName, long accountId) {
        String oldPath =  HwUtils.getDatabasePath() + accountId + File.separator;
        File signatureImageDirOld = new File(oldPath);
        String localPath;
        if(signatureImageDirOld.exists() && signatureImageDirOld.isDirectory()){
            localPath = SIGNATURE_IMAGE_ATTACHMENT_PATH_SCHEME +
                    HwUtils.getDatabasePath() + accountId + File.separator
                    + attName + SIGNATURE_IMAGE_ATTACHMENT_FILE_NAME_SUBFFIX;
        }else {
            localPath = SIGNATURE_IMAGE_ATTACHMENT_PATH_SCHEME +
                    HwUtils.getDatabasePath()  + File.separator + accountId + File.separator
                    + attName + SIGNATURE_IMAGE_ATTACHMENT_FILE_NAME_SUBFFIX;
        }
        return localPath;
    }
    /**
     * Removes both the older and the newer image directories for the account; a failure on one is
     * logged and does not stop the other.
     */
    public static void deleteAllSignatureImageAtt(long accountId) {
        String oldPath =HwUtils.getDatabasePath()  + accountId + File.separator;
        File imageDir = new File(oldPath) ;
        if(imageDir.exists() && imageDir.isDirectory()){
            try {
                FileUtils.deleteDirectory(imageDir);
            } catch (IOException e) {
                LogUtils.error(RICH_SIGNATURE_HELPER_TAG, "deleteAllSignatureImageAtt delete account signature image(old) failed");
            }
        }
        String newPath =HwUtils.getDatabasePath()  + File.separator + accountId + File.separator;
        File imageDirNew = new File(newPath) ;
        if(imageDirNew.exists() && imageDirNew.isDirectory()){
            try {
                FileUtils.deleteDirectory(imageDirNew);
            } catch (IOException e) {
                LogUtils.error(RICH_SIGNATURE_HELPER_TAG,
                        "deleteAllSignatureImageAtt delete account signature image(new) failed");
            }
        }

    }
    /**
     *  只获取content，省略body标签
     */
    public static String getHtmlContentWithDeleteUselessContent(String html) {
        // Behaves like getSignatureContent: null or empty input gives an empty string, otherwise
        // the body's inner HTML.
        if(TextUtils.isEmpty(html)){
            LogUtils.warn(RICH_SIGNATURE_HELPER_TAG,"getHtmlContentWithoutBody-->html is empty");
            return "";
        }
        return TextUtilities.getHtmlInBody(html);
    }

    /**
     * 创建签名图片存放图片文件,用于保存签名的图片
     * @param account email account
     * @return file
     */
    public static Optional<File> createPhotoCacheFile(Account account) {
        if(account == null){
            LogUtils.warn(RICH_SIGNATURE_HELPER_TAG,"createPhotoCacheFile account == null");
            return Optional.empty();
        }
        long accountId = account.mId;
        // The directory is 'signature' plus the id under the external cache path; mkdir creates
        // only this last level, and its failure returns empty.
        String outputFilePath = HwUtils.getExternalCacheDirPath() + File.separator + "signature"
                + accountId;
        File cacheFile = new File(outputFilePath);
        if (!cacheFile.exists() || !cacheFile.isDirectory()) {
            boolean result = cacheFile.mkdir();
            if (!result) {
                LogUtils.warn(RICH_SIGNATURE_HELPER_TAG, "create signature directory fail");
                return Optional.empty();
            } else {
                LogUtils.debug(RICH_SIGNATURE_HELPER_TAG, "create signature directory success");
            }
        }

        // Only a File object is returned, with no file created on disk, and the name is not
        // checked for clashes the way saveSignatureImagAttToLocal checks.
        String fileName = SIGNATURE_IMAGE_ATTACHMENT_FILE_NAME_PREFIX
            + System.currentTimeMillis() + RichSignatureHelper.SIGNATURE_IMAGE_ATTACHMENT_FILE_NAME_SUBFFIX;
        return Optional.of(new File(cacheFile, fileName));
    }

    /**
     * Deletes this account's cache directory made by createPhotoCacheFile, with every file in it;
     * a failure is only logged.
     */
    public static void cleanPhotoCacheFile(Account account) {
        if(account == null){
            LogUtils.warn(RICH_SIGNATURE_HELPER_TAG,"cleanPhotoCacheFile account == null");
            return;
        }
        long accountId = account.mId;
        String outputFilePath = HwUtils.getExternalCacheDirPath() + File.separator + "signature"
                + accountId;
        File cacheFile = new File(outputFilePath);
        if (cacheFile.exists() && cacheFile.isDirectory()) {
            try {
                FileUtils.deleteDirectory(cacheFile);
            } catch (IOException e) {
                LogUtils.error(RICH_SIGNATURE_HELPER_TAG,
                        "cleanPhotoCacheFile deleteDirectory exception");
            }
        }
    }
}
