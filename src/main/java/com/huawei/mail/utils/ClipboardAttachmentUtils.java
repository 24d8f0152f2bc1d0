/*
 * Moves attachments between the clipboard and the compose flow. Copying puts an attachment URI or
 * HTML text on the system clipboard. Pasting sorts incoming URIs into inline images and file
 * attachments. URIs from outside the app's attachment provider, file provider and the media store
 * are first copied into a per-account "clip" directory by LoadClipboardAttTask on a background
 * thread. Local images go to ImageUtil.LoadRotatedImageTask, and local files go straight to the
 * callback. Results reach the caller only through ClipboardAttCallBack, and paste and copy counts
 * are reported through EmailBigDataReport.
 */
package com.huawei.mail.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.emailcommon.utility.Utility;
import com.huawei.email.utils.ImageUtil;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.compose.EditableWebViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ClipboardAttachmentUtils {
    private static final String TAG = "ClipboardAttachmentUtils";

    /**
     * Read by column index, so the order matters: index 0 is the mime type and index 1 is the file
     * name.
     */
    private static final String[] MIME_TYPE_PROJECTION = {"mimeType", "fileName"};

    private ClipboardAttachmentUtils() {

    }

    /**
     * Decides by the extension of the last path segment alone; for example, ".../photo.PNG" is
     * true, while ".../photo" and ".../anim.gif" are false.
     */
    private static boolean isImage(Uri uri) {
        if (null == uri) {
            return false;
        }

        String tempUri = uri.getLastPathSegment();
        if (TextUtils.isEmpty(tempUri)) {
            return false;
        }

        if (!tempUri.contains(".")) {
            return false;
        }
        // Takes the text after the last dot, so "x.tar.jpg" yields "jpg".
        String tempType = tempUri.substring(tempUri.lastIndexOf(".") + 1);
        return isImageType(tempType);
    }

    private static boolean isImageType(String type) {
        // Case-insensitive; only jpg, jpeg and png count, and an empty or null type is false.
        return !TextUtils.isEmpty(type) && (type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("jpeg") ||
                type.equalsIgnoreCase("png"));
    }

    /**
     * check the uri whether need download
     *
     * @param uri Uri
     * @return true if the uri needs download
     */
    private static boolean isNeedDownload(Uri uri) {
        if (uri == null) {
            LogUtils.warn(TAG, "uri is null");
            return false;
        }
        // get authority
        String uriAuthority = uri.getAuthority();
        if (uriAuthority == null) {
            LogUtils.warn(TAG, "uriAuthority is null");
            return false;
        }
        // The two provider authorities must match exactly, while "media" is compared ignoring
        // case. Any other authority needs a local copy, and a null URI or authority counts as
        // local.
        boolean isAttAuthority = uriAuthority.equals("com.android.email.attachmentprovider");
        boolean isFileAuthority = uriAuthority.equals("com.android.email.fileprovider");
        boolean isMediaAuthority = uriAuthority.equalsIgnoreCase("media");
        return !isAttAuthority && !isFileAuthority && !isMediaAuthority;
    }

    /**
     * Splits the URIs into images and files, then sends each group down a copy path or a direct
     * path. The two groups run independently, so one paste can trigger both.
     */
    public static void getClipboardAtt(Context context, ClipboardAttCallBack call, ArrayList<Uri> uris, long accountId,
            ImageUtil.LoadRotatedImageTaskCallback imageCallBack) {
        if (context == null) {
            LogUtils.warn(TAG, "context is null");
            return;
        }

        if (uris != null && !uris.isEmpty()) {
            ArrayList<Uri> attList = new ArrayList<>();
            ArrayList<Uri> imageList = new ArrayList<>();
            boolean isNeedDownLoadOfImage = false;
            boolean isNeedDownLoadOfFile = false;
            for (Uri uri : uris) {
                LogUtils.info(TAG, "getClipboardAtt->" + uri);
                if (uri == null) {
                    LogUtils.info(TAG, "getClipboardAtt-> uri is null");
                    continue;
                }

                // Media store URIs carry no extension, so their type comes from the resolved file
                // path before the extension check runs.
                if (isMediaStore(uri) && isImageType(getMediaFileType(context, uri))) {
                    imageList.add(uri);
                } else if (isImage(uri)) {
                    // The flag stays true once set: if any image needs a copy, the whole image
                    // list goes through LoadClipboardAttTask, which passes the local images
                    // through unchanged.
                    if (!isNeedDownLoadOfImage) {
                        isNeedDownLoadOfImage = ClipboardAttachmentUtils.isNeedDownload(uri);
                    }
                    imageList.add(uri);
                } else {
                    if (!isNeedDownLoadOfFile) {
                        isNeedDownLoadOfFile = ClipboardAttachmentUtils.isNeedDownload(uri);
                    }
                    attList.add(uri);
                }
            }

            if (!imageList.isEmpty()) {
                if (isNeedDownLoadOfImage) {
                    // The final true selects inline-image mode, with its size limit and
                    // availability check.
                    new LoadClipboardAttTask(context, call, imageList, accountId, true).execute();
                } else {
                    LogUtils.info(TAG, "getClipboardAtt-> LoadRotatedImageTask");
                    new ImageUtil.LoadRotatedImageTask(context, 1, accountId, imageList,
                                                       imageCallBack).execute();
                    EmailBigDataReport.reportPasteAttachment(imageList.size(), 0, 1);
                }
            }
            loadAttachment(context, call, accountId, attList, isNeedDownLoadOfFile);
        } else {
            LogUtils.warn(TAG, "uris is null or is empty");
        }
    }

    /**
     * An empty list does nothing. Without a copy, the callback receives null for the failed list.
     */
    private static void loadAttachment(Context context, ClipboardAttCallBack call, long accountId, ArrayList<Uri> attList, boolean isNeedDownLoadOfFile) {
        if (!attList.isEmpty()) {
            if (isNeedDownLoadOfFile) {
                new LoadClipboardAttTask(context, call, attList, accountId, false).execute();
            } else {
                LogUtils.info(TAG, "getClipboardAtt-> onClipboardFileTaskCompleted");
                call.onClipboardFileTaskCompleted(attList, null);
                EmailBigDataReport.reportPasteAttachment(attList.size(), 0, 0);
            }
        }
    }

    private static String getRemoteClipAttachPath(Context context, long accountId) {
        // For example, account 7 gives "<storage>/7/clip".
        return HwUtils.getStoragePath(context) + File.separator + accountId + File.separator +
                "clip";
    }

    /**
     * create remote clip file
     *
     * @param accountId long
     * @return file
     */
    public static File createAttFile(Context context, String fileName, long accountId) {
        // Reduces the name to its last path element, so "a/b/c.txt" becomes "c.txt", "." becomes
        // "_" and ".." becomes "__".
        fileName = getBaseFileName(fileName);
        String rotatedDirPath = getRemoteClipAttachPath(context, accountId);
        File rotatedDir = new File(rotatedDirPath);
        // A failure to create the directory is only logged; the steps below still attempt a file
        // there.
        if (!rotatedDir.isDirectory() && !rotatedDir.mkdirs()) {
            LogUtils.warn(TAG, "createRemoteClipFile -> failed to create rotatedDir");
        }
        File rotatedFile;
        try {
            rotatedFile = HwUtils.createUniqueFile(rotatedDir, fileName);
        } catch (IOException e) {
            LogUtils.warn(TAG, "createRemoteClipFile IOException");
            // Fallback naming inserts "-N" before the last dot until the name is unused; for
            // example, "report.pdf" becomes "report-1.pdf", then "report-2.pdf", and a name with
            // no dot gets the suffix at the end. Each try starts again from fileName, so suffixes
            // never pile up. This path returns a File that has not been created on disk.
            rotatedFile = new File(rotatedDirPath, fileName);
            int number = 0;
            while (rotatedFile.exists()) {
                StringBuffer filename = new StringBuffer(fileName);
                int dotPosition = filename.lastIndexOf(".");
                if (dotPosition < 0) {
                    dotPosition = filename.length();
                }
                number++;
                filename.insert(dotPosition, "-" + number);
                rotatedFile = new File(rotatedDirPath, filename.toString());
            }

        }
        return rotatedFile;
    }

    private static String getBaseFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String name = new File(fileName).getName();
        if (".".equals(name) || "..".equals(name)) {
            name = name.replace('.', '_');
        }
        return name;
    }

    public static boolean copyFileFromContentUri(Context context, Uri uri) {
        // notice that the context can be null
        if (context == null || uri == null) {
            LogUtils.warn(TAG, "context is null or uri is null");
            return false;
        }
        // get authority
        String uriAuthority = uri.getAuthority();
        if (uriAuthority == null) {
            LogUtils.warn(TAG, "uriAuthority is null");
            return false;
        }
        // get real uri attachment id
        if (uriAuthority.equals("com.android.email.attachmentprovider")) {
            uri = getRawOrThumbnailAttachmentNameAndTypeUri(context, uri);
        }
        ContentResolver resolver = context.getContentResolver();
        ClipData clipData = ClipData.newUri(resolver, "URI", uri);
        ClipboardManager copyToClipboardManager =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        copyToClipboardManager.setPrimaryClip(clipData);
        copyAttachmentReport(context, uri);
        return true;
    }

    public static boolean copyImgFromHttp(Context context, String http) {
        // notice that the context can be null
        if (context == null || TextUtils.isEmpty(http)) {
            LogUtils.warn(TAG, "context is null or http is null");
            return false;
        }
        // Only the HTML form carries the content; the plain-text form is empty.
        ClipData clipData = ClipData.newHtmlText("html", "", http);
        ClipboardManager copyToClipboardManager =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        copyToClipboardManager.setPrimaryClip(clipData);
        return true;
    }

    private static void copyAttachmentReport(Context context, Uri uri) {
        if (null == context || null == uri) {
            LogUtils.warn(TAG, "copyAttachmentReport -> context is null or uri is null");
            return;
        }
        String uriString = uri.getLastPathSegment();
        if (TextUtils.isEmpty(uriString)) {
            return;
        }
        // Media store URIs usually lack an extension, so their type is taken from the resolved
        // path instead.
        String fileType = AttachmentHelper.getFilenameExtension(uriString);

        if (TextUtils.isEmpty(fileType) && isMediaStore(uri)) {
            fileType = getMediaFileType(context, uri);
        }
        EmailBigDataReport.reportCopyAttachment(fileType);
    }

    // Get picture or video through MediaStore, as it doesn't have an extension, when used, count Type statistics
    private static String getMediaFileType(Context context, Uri uri) {
        String attachFilePath;
        if (uri == null) {
            LogUtils.warn(TAG, "getMediaFileType -> uri is empty");
            return "";
        }
        attachFilePath = HwUtils.getFilePathFromMediaProvider(context, uri);
        if (TextUtils.isEmpty(attachFilePath) ||
                attachFilePath.equals("invalid_path_lack_of_permission")) {
            LogUtils.warn(TAG, "getMediaFileType -> attachFilePath is invalid");
            return "";
        }

        return attachFilePath.substring(attachFilePath.lastIndexOf(".") + 1);
    }

    public static boolean isMediaStore(Uri uri) {
        if (null == uri) {
            return false;
        }
        // A null authority yields false.
        return "media".equalsIgnoreCase(uri.getAuthority());
    }

    /**
     * Expects at least three path segments, with the id at index 1 and the kind at index 2, and
     * appends "/KIND-id.ext". A THUMBNAIL kind always gets png, so ".../5/THUMBNAIL" becomes
     * ".../5/THUMBNAIL/THUMBNAIL-5.png". Other kinds get the subtype of the inferred mime type,
     * but only for images and videos: "image/jpeg" adds ".jpeg". Any other type re-parses the URI
     * unchanged, and a non-numeric id returns the original URI.
     */
    private static Uri getRawOrThumbnailAttachmentNameAndTypeUri(Context context, Uri uri) {
        Uri uriName = uri;

        try {
            StringBuilder attachNameAndType = new StringBuilder(uri.toString());
            List<String> pathSegments = uri.getPathSegments();
            String attachmentId = pathSegments.get(1);
            String type = pathSegments.get(2);
            String contentType = "";
            if (type.equals("THUMBNAIL")) {
                contentType = "png";
                attachNameAndType.append("/");
                attachNameAndType.append(type);
                attachNameAndType.append("-");
                attachNameAndType.append(attachmentId);
                attachNameAndType.append(".");
                attachNameAndType.append(contentType);
            } else {
                Uri attachmentIdUri =
                        ContentUris.withAppendedId(EmailContent.Attachment.ATT_CONTENT_URI, Long.parseLong(attachmentId));
                ContentResolver contentResolver = context.getContentResolver();
                Cursor cursor =
                        contentResolver.query(attachmentIdUri, MIME_TYPE_PROJECTION, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        final String mimeType = cursor.getString(0);
                        contentType =
                                AttachmentUtilities.inferMimeType(cursor.getString(1), mimeType);

                        if (MimeUtility.isImage(contentType) || MimeUtility.isVideo(contentType)) {
                            attachNameAndType.append("/");
                            attachNameAndType.append(type);
                            attachNameAndType.append("-");
                            attachNameAndType.append(attachmentId);
                            attachNameAndType.append(".");
                            attachNameAndType.append(contentType.substring(contentType.indexOf("/") + 1));
                        } else {
                            LogUtils.warn(TAG, "other type");
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            uriName = Uri.parse(attachNameAndType.toString());
        } catch (NumberFormatException e) {
            LogUtils.warn(TAG, "getType->NumberFormatException" + e.getMessage());
        }

        return uriName;
    }

    /**
     * Delivers paste results back to the caller; failed lists hold the original source URIs.
     */
    public interface ClipboardAttCallBack {
        /**
         * onClipboardImageTaskCancel
         */
        void onClipboardImageTaskCancel();

        /**
         * onClipboardImageTaskCompleted
         *
         * @param uris list
         */
        void onClipboardImageTaskCompleted(ArrayList<Uri> uris, int copyResource, ArrayList<Uri> maxImageFirst,
                                           ArrayList<Uri> failedUris);

        /**
         * onClipboardFileTaskCompleted
         *
         * @param uris list
         */
        void onClipboardFileTaskCompleted(ArrayList<Uri> uris, ArrayList<Uri> failedUris);
    }

    /**
     * LoadClipboardAttTask
     */
    public static class LoadClipboardAttTask extends AsyncTask<Void, Void, ArrayList<Uri>> {
        private Context mContext;

        private ClipboardAttCallBack mCallback;

        private ArrayList<Uri> mAttUris;

        /**
         * Source URIs whose copy failed or produced an empty file.
         */
        private ArrayList<Uri> mFailedUris = new ArrayList<>();

        /**
         * Used only in inline-image mode: source URIs whose copy is 20971520 bytes or more,
         * reported separately instead of being inserted.
         */
        private ArrayList<Uri> mMaxUris = new ArrayList<>();

        private long mAccountId;

        /**
         * True for the image list; it turns on the size limit and the availability filter in
         * onPostExecute.
         */
        private boolean mIsInLineImage;

        /**
         * LoadClipboardAttTask
         *
         * @param context from activity
         * @param call    ClipboardAttCallBack
         * @param uris    list
         */
        public LoadClipboardAttTask(Context context, ClipboardAttCallBack call, ArrayList<Uri> uris, long accountId,
                boolean flag) {
            mContext = context;
            mCallback = call;
            mAttUris = uris;
            mAccountId = accountId;
            mIsInLineImage = flag;
        }

        @Override
        protected ArrayList<Uri> doInBackground(Void... voids) {
            ArrayList<Uri> atts = new ArrayList<>();
            for (Uri uri : mAttUris) {
                if (!isNeedDownload(uri)) {
                    atts.add(uri);
                } else {
                    String contentFileName = Utility.getContentFileName(mContext, uri);
                    File file = createAttFile(mContext, contentFileName, mAccountId);
                    Optional<Uri> uriOptional = UriUtils.writeFileByUri(uri, file, mContext);
                    if (!uriOptional.isPresent()) {
                        mFailedUris.add(uri);
                        continue;
                    }
                    Uri localUri = uriOptional.get();
                    if (null != localUri) {
                        if (file.length() == 0) {
                            mFailedUris.add(uri);
                            LogUtils.info(TAG,
                                    "LoadClipboardAttTask The tempFile size is only 0kb, so delete " + file.delete());
                        } else {
                            if (mIsInLineImage && file.length() >= 20971520L) {
                                mMaxUris.add(uri);
                                LogUtils.info(TAG, "LoadClipboardAttTask The tempFile size > Max size " +
                                                contentFileName);
                            } else {
                                atts.add(localUri);
                            }
                        }
                    } else {
                        mFailedUris.add(uri);
                    }
                }
            }
            return atts;
        }

        @Override
        protected void onPostExecute(ArrayList<Uri> att) {
            // A null result is dropped without calling the callback.
            if (null == att) {
                LogUtils.warn(TAG, "uris is null");
                return;
            }
            if (null != mCallback) {
                if (mIsInLineImage) {
                    ArrayList<Uri> images = new ArrayList<>();
                    for (Uri attUri : att) {
                        // Only images the web view helper accepts are inserted; the rest count as
                        // unavailable in the report.
                        if (EditableWebViewUtils.isImageAvailable(mContext, attUri)) {
                            images.add(attUri);
                        }
                    }
                    //get the number of images which not available
                    int imageUnavailable = att.size() - images.size();
                    EmailBigDataReport.reportPasteAttachment(images.size(), imageUnavailable,
                            mIsInLineImage ? 1 : 0);
                    // Large files go back separately through mMaxUris, and failed sources through
                    // mFailedUris.
                    mCallback.onClipboardImageTaskCompleted(images, 1,
                            mMaxUris, mFailedUris);
                } else {
                    mCallback.onClipboardFileTaskCompleted(att, mFailedUris);

                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (null != mCallback) {
                mCallback.onClipboardImageTaskCancel();
            }
        }
    }
}
