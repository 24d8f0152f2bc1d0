/*
 * Shrinks, rotates and deletes image attachments for the mail app, writing JPEG copies under
 * per-account folders or the cache directory. The public resize methods first call getScaledBitmap
 * to decode a subsampled bitmap. They then call compressImage, which lowers the JPEG quality step
 * by step until the bytes fit a target, and they return the new file's Uri or the input Uri on any
 * failure. LoadRotatedImageTask reads the MediaStore orientation of picked images off the UI
 * thread, writes upright copies into an account "rotate" folder and swaps their Uris into the
 * caller's list in place. The delete methods act only on paths under those app folders, so files
 * outside them are not touched.
 */
package com.huawei.email.utils;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.emailcommon.utility.Utility;
import com.huawei.email.activity.CaptureImage;
import com.huawei.emailcommon.utility.DataSecUtil;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Provides utilities method for Image
 *
 */
public class ImageUtil {

    /**
     * 40 MiB (40 * 1024 * 1024 bytes); each full multiple of it in maxSize raises the decode
     * sample factor by one in setBitmapOptions.
     */
    private static final int MAX_ATTACHMENT_SIZE = 41943040; // 40M
    /**
     * 10 MiB; at or above this target the decode switches to RGB_565, which takes two bytes per
     * pixel instead of four for the default ARGB_8888, halving bitmap memory.
     */
    private static final int MAX_ATTACHMENT_SIZE_RANGE = 10485760; // 10M
    private static final int DOUBLE_INT = 2;
    /**
     * Equals 4, the sample factor used for the lowest quality level.
     */
    private static final int QUADRUPLE_INT = DOUBLE_INT * DOUBLE_INT;
    /**
     * Private constructor
     */
    private ImageUtil() {
        // Private constructor
    }

    /**
     * check the attachment is image file.
     *
     * @param context
     * @param uri
     */
    public static boolean isImage(Context context, Uri uri) {
        // A null context or Uri counts as not an image rather than throwing.
        if (context == null || uri == null) {
            LogUtils.warn("ImageUtil", "isImage -> uri= " +  uri);
            return false;

        }
        if (HwUtils.isHeifBySuffix(Utility.getContentFileName(context, uri))) {
            if (!HwUtils.isSupportHeif()) {
                return false;
            }
        }
        // The MIME type is inferred from the content; e.g. "image/png" matches the wildcard,
        // "application/pdf" does not, and an empty type is treated as not an image.
        String contentType = AttachmentUtilities.inferMimeTypeForUri(context, uri);
        if (!TextUtils.isEmpty(contentType)) {
            return MimeUtility.mimeTypeMatches(contentType, "image/*");
        }
        return false;
    }

    /**
     * check the content type is image file.
     *
     * @param contentType
     */
    public static boolean isImage(String contentType) {
        // Same wildcard test, without the HEIF check or any content lookup.
        if (!TextUtils.isEmpty(contentType)) {
            return MimeUtility.mimeTypeMatches(contentType, "image/*");
        }
        return false;
    }

    /**
     * delete file
     *
     * @param attachment
     */
    private static void deleteResizedImage(EmailContent.Attachment attachment, Context context) {
        if (attachment == null || context == null || TextUtils.isEmpty(attachment.mContentUri)) {
            LogUtils.warn("ImageUtil", "deleteResizedImage -> the function contains exception parameter");
            return;

        }
        Uri uri = Uri.parse(attachment.mContentUri);
        // Only images are considered, and only when the Uri path starts with the capture storage
        // path, so attachments pointing at files outside the app's resize folders are never
        // deleted; a failed delete is logged, not thrown.
        if (isImage(context, uri)) {
        String attachmentPath = CaptureImage.getStoragePath(context);
        String path = uri.getPath();
        if (path != null && path.startsWith(attachmentPath)) {
                File file = new File(path);
                if (!file.delete()) {
                    LogUtils.warn("ImageUtil", "deleteResizedImage -> failed to delete file");
                }
            }
        }
    }

    /**
     * delete file
     *
     * @param attachmentList
     */
    public static void deleteResizedImage(List<EmailContent.Attachment> attachmentList, Context context) {
        if (attachmentList == null || attachmentList.isEmpty() || context == null) {
            LogUtils.warn("ImageUtil", "deleteResizedImage -> the function contains exception parameter");
            return ;
        }
            // Each attachment is checked on its own; a null entry is skipped with a warning inside
            // the single-item overload.
            for (EmailContent.Attachment attachment : attachmentList) {
                deleteResizedImage(attachment, context);
        }
    }

    /**
     * delete file
     *
     * @param context
     * @param messageId
     */
    public static void deleteResizedImageOfMessage(Context context, long messageId) {
        if (context == null || messageId <= 0) {
            LogUtils.warn("ImageUtil", "deleteResizedImageWithMessageId -> messageId=" + messageId);
            return;
        }
        // Loads the message's attachment rows from the provider and applies the same
        // per-attachment check; message ids of zero or below are rejected first.
        EmailContent.Attachment[] attachmentList = EmailContent.Attachment.restoreAttachmentsWithMessageId(context,
            messageId);
        if (attachmentList != null && attachmentList.length > 0) {
            for (EmailContent.Attachment attachment : attachmentList) {
                deleteResizedImage(attachment, context);
            }
        }
    }

    /**
     * delete the resized image to account directory when delete account
     *
     * @param context
     * @param accountId
     */
    public static void deleteAccountCacheDirectory(Context context, String accountId) {
        if (context == null || accountId == null) {
            LogUtils.warn("ImageUtil", "deleteResizeImageOfAccount -> accountId=" + accountId);
            return;

        }
        // Removes the whole per-account folder that createResizeFile writes into (storage path
        // plus account id), including its "rotate" subfolder.
        String attachmentPath = CaptureImage.getStoragePath(context);
        File accountCacheDir = new File(attachmentPath, accountId);
        deleteAccountCacheDirectory(accountCacheDir);
    }

    /**
     * Depth-first: children are deleted before the folder itself because File.delete fails on a
     * non-empty directory. Missing paths and plain files are ignored here.
     */
    private static void deleteAccountCacheDirectory(File accountCacheDir) {
        if (accountCacheDir == null || !accountCacheDir.exists() || !accountCacheDir.isDirectory()) {
            LogUtils.warn("ImageUtil", "deleteResizeImageOfAccount -> account accountCacheDir is null");
            return;

        }
        try {
            File[] fileList = accountCacheDir.listFiles();
            // listFiles returns null on an I/O error or denied access; the folder is then left in
            // place.
            if (fileList == null) {
                LogUtils.warn("ImageUtil", "deleteResizeImageOfAccount -> fileList is null");
                return;
            }
            for (File file : fileList) {
                if (file.isDirectory()) {
                    deleteAccountCacheDirectory(file);
                } else {
                    deleteFile(file);
                }
            }
            if (!accountCacheDir.delete()) {
                LogUtils.warn("ImageUtil", "deleteAccountCacheFolder -> failed to delete accountCacheDir");
            }
        } catch (SecurityException e) {
            // A SecurityException stops the walk at this level; files already deleted stay
            // deleted.
            LogUtils.warn("ImageUtil", "deleteAccountCacheFolder -> failed to delete file", e);
        }

    }

    private static void deleteFile(File file) {
        if (file != null && file.isFile()) {
            if (!file.delete()) {
                LogUtils.warn("ImageUtil", "deteleFile -> failed to delete file " + HwUtils.convertAddress(file.getName()));
            }
        }
    }

    /**
     * Resizes an image into the account folder and returns the new file's Uri. It returns the
     * unchanged input Uri if quality is below 10, size or account id is not positive, or any step
     * fails, so callers can use the result either way. maxSize is the byte size the target is
     * derived from, scaled by quality as a percentage.
     */
    public static Uri getResizedImageUri(Context context, Uri uri, int quality, long maxSize, long accountId) {
        if (uri == null || context == null || maxSize <= 0 || accountId <= 0 || quality < 10) {
            LogUtils.warn("ImageUtil", "getResizedImageUri -> uri= " +  uri + ", size=" +  maxSize + ", accountId="
                + accountId  + ", quality=" + quality);
            return uri;
        }
        Bitmap bitmap = null;
        try {
            // The target file is only named here; the FileOutputStream in compressImage creates it
            // when writing.
            File resizeFile = createResizeFile(uri, context, accountId);
            bitmap = getScaledBitmap(uri, quality, maxSize, context);
            if (resizeFile != null && bitmap != null) {
                boolean isCompressed = compressImage(bitmap, quality, maxSize, resizeFile);
                // Recycled right after compression because the bitmap is no longer needed and may
                // be large.
                bitmap.recycle();
                if (isCompressed) {
                    uri = Uri.fromFile(resizeFile);
                }
            } else {
                LogUtils.warn("ImageUtil", "getResizedImageUri -> failed to get the resized image uri");
            }
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError the bitmap is freed and a GC requested, and the input Uri is
            // returned.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            System.gc();
            LogUtils.warn("ImageUtil", "getResizedImageUri ->bitmap is too large", e);
        } catch (SecurityException e) {
            LogUtils.warn("ImageUtil", "getResizedImageUri -> failed with SecurityException", e);
        } catch (Exception e) {
            LogUtils.warn("ImageUtil", "getResizedImageUri -> failed with Unknown exception");
        }
        return uri;
    }

    /**
     * Variant for attachments whose files may sit in the DataSecUtil secure area. It returns null
     * when there is no attachment or content Uri and the parsed content Uri for bad arguments. It
     * writes the resized copy into the app cache directory instead of an account folder.
     */
    public static Uri getResizedImageUriInSece(Context context, EmailContent.Attachment attachment, int quality, long maxSize) {
        if (attachment == null || attachment.getContentUri() == null) {
            return null;
        }
        if (context == null || maxSize <= 0 || quality < 10) {
            LogUtils.warn("ImageUtil", "getResizedImageUri -> uri= " +  attachment + ", size=" +  maxSize +
                ", quality=" + quality);
            return Uri.parse(attachment.getContentUri());
        }
        Uri uri = Uri.parse(attachment.getContentUri());
        Bitmap bitmap = null;
        // The name comes from the content Uri even when pixels are read from the cached file
        // below, so the resized copy keeps the attachment's name.
        String mName = Utility.getContentFileName(context, uri);
        if (DataSecUtil.isFileAtSECEDir(context, attachment)) {
            // For files in the secure directory, decoding reads the attachment's cached file
            // instead of the content Uri.
            uri = Uri.fromFile(new File(attachment.getCachedFileUri()));
        }

        try {
            File resizeFile = createResizeFileInSECE(context, mName);
            bitmap = getScaledBitmap(uri, quality, maxSize, context);
            if (resizeFile != null && bitmap != null) {
                boolean isCompressed = compressImage(bitmap, quality, maxSize, resizeFile);
                bitmap.recycle();
                if (isCompressed) {
                    uri = Uri.fromFile(resizeFile);
                }
            } else {
                LogUtils.warn("ImageUtil", "getResizedImageUri -> failed to get the resized image uri");
            }
        } catch (OutOfMemoryError e) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            LogUtils.warn("ImageUtil", "getResizedImageUri ->bitmap is too large");
        } catch (SecurityException e) {
            LogUtils.warn("ImageUtil", "getResizedImageUri -> failed with exception", e.getMessage());
        } catch (Exception e) {
            LogUtils.warn("ImageUtil", "getResizedImageUri Unknown Exception");
        }
        return uri;
    }
    /**
     * Builds the cache-directory target by inserting "_resized_" and a millisecond timestamp
     * before the last dot, e.g. "photo.jpg" becomes "photo_resized_<time>.jpg", so resizes of one
     * name at different times get distinct files. Returns null if the cache folder cannot be made.
     */
    private static File createResizeFileInSECE(Context context, String fileName) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_hhmmssSSS", Locale.US);
        StringBuffer nameBuffer = new StringBuffer(fileName);
        int length = nameBuffer.lastIndexOf(".");
        String eventTime = dateFormat.format(new Date());
        nameBuffer.insert(length, "_resized" + "_" + eventTime);
        String cachePath = context.getCacheDir().getAbsolutePath();
        File dir = new File(cachePath);
        if ((dir.exists() && dir.isDirectory()) || dir.mkdir()) {
            return new File(cachePath, nameBuffer.toString());
        } else {
            LogUtils.warn("ImageUtil", "createResizeFile -> failed to create folder");
            return null;
        }
    }
    /**
     * create resized file to account directory
     *
     * @param uri
     */
    private static File createResizeFile(Uri uri, Context context, long accountId) {
        // Same naming scheme as createResizeFileInSECE, but under storage path plus account id.
        // mkdir creates only that last level, so the storage path itself must already exist;
        // otherwise null is returned.
        File resizeFile = null;
        String fileName = Utility.getContentFileName(context, uri);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_hhmmssSSS", Locale.US);
        StringBuffer nameBuffer = new StringBuffer(fileName);
        int length = nameBuffer.lastIndexOf(".");
        String eventTime = dateFormat.format(new Date());
        nameBuffer.insert(length, "_resized" + "_" + eventTime);
        String resizePath = CaptureImage.getStoragePath(context) + File.separator + accountId;
        File dir = new File(resizePath);
        if ((dir.exists() && dir.isDirectory()) || dir.mkdir()) {
            resizeFile = new File(resizePath, nameBuffer.toString());
        } else {
            LogUtils.warn("ImageUtil", "createResizeFile -> failed to create folder");
        }
        return  resizeFile;
    }

    /**
     * decode a scaled bitmap from the uri
     *
     * @param uri
     */
    private static Bitmap getScaledBitmap(Uri uri, int quality, long maxSize, Context context) {
        // Decodes once with the sampling options set in advance, so the full-resolution bitmap is
        // never held in memory. Returns null if the stream can't be opened or decoding fails; the
        // stream is always closed.
        ContentResolver resolver = context.getContentResolver();
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            inputStream = resolver.openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            setBitmapOptions(options, quality, maxSize);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (FileNotFoundException | IllegalArgumentException e) {
            LogUtils.warn("ImageUtil", "getScaledBitmap ->Fail to getBitmap", e);
        } catch (Exception e) {
            LogUtils.warn("ImageUtil", "getScaledBitmap ->Fail to resize image", e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return bitmap;
    }

    /**
     * set the bitmap options
     *
     * @param options
     * @param quality
     * @param maxSize
     */
    private static void setBitmapOptions(BitmapFactory.Options options, int quality, long maxSize) {
        // Example: maxSize 100 MiB (104857600) gives 104857600 / 41943040 = 2, so numOfMaxSize is
        // 3 and RGB_565 is chosen. With quality 10 the sample size is then 4 * 3 = 12. Below 40
        // MiB numOfMaxSize stays 1.
        int numOfMaxSize = 1;
        int sampleSize = 1;
        if (maxSize >= MAX_ATTACHMENT_SIZE) {
            numOfMaxSize = (int) (maxSize / MAX_ATTACHMENT_SIZE) + 1;
        }
        if (maxSize >= MAX_ATTACHMENT_SIZE_RANGE) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        // Only 10, 30 and 70 are handled; any other quality leaves sampleSize at 1 and decodes at
        // full size.
        if (quality == 10) {
            sampleSize = QUADRUPLE_INT * numOfMaxSize;
        } else if (quality == 30) {
            sampleSize = DOUBLE_INT * numOfMaxSize;
        } else if (quality == 70) {
            sampleSize = numOfMaxSize;
            // At quality 70 with no extra sampling, density scaling from 100 to 75 shrinks each
            // side to three quarters instead.
            if (sampleSize == 1) {
                options.inScaled = true;
                options.inDensity = 100;
                options.inTargetDensity = 75;
            }
        } else {
            LogUtils.info("ImageUtil", "quality equal other value");
        }
        options.inSampleSize = sampleSize;
    }

    /**
     * Maps how far over target the last JPEG was (size / target) to how many quality points to
     * drop next. Under 1.1 drops 1, under 1.2 drops 2, under 1.5 drops 3 and under 2 drops 4. From
     * 2 up it drops three times the ratio, truncated, e.g. a ratio of 3.0 drops 9 and 2.5 drops 7.
     */
    private static int getDecreaseValue(double times) {
        if (times < 1.1) {
            return 1;
        }
        if (times < 1.2) {
            return DOUBLE_INT;
        }
        if (times < 1.5) {
            return DOUBLE_INT + 1;
        }
        if (times < DOUBLE_INT) {
            return DOUBLE_INT * 2;
        }
        return (int) (times * (DOUBLE_INT + 1));
    }

    /**
     * compress the images
     *
     * @param bitmap
     * @param quality
     * @param maxSize
     * @param resizeFile
     */
    private static boolean compressImage(Bitmap bitmap, int quality, long maxSize, File resizeFile) {
        // Re-encodes as JPEG from quality 100 downward until the output fits, then writes it to
        // resizeFile; returns true only when the last encode succeeded and the write did not
        // throw. The target is quality percent of maxSize plus 5% slack, e.g. maxSize 2,000,000 at
        // quality 30 gives 600,000 * 105 / 100 = 630,000 bytes.
        boolean isCompressed = false;
        OutputStream outputStream = null;
        try {
            long rangeOfCompressSize = (maxSize * quality / 100) * 105 / 100;
            ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream(); // store compressed image temporarily
            int usedTime = 0; // used for count the compress time
            int tempQuality = 100;
            try {
                while (true) {
                    // Each pass encodes the whole bitmap afresh into the buffer, which is reset
                    // before the next pass so it holds a single encoding.
                    isCompressed = bitmap.compress(Bitmap.CompressFormat.JPEG, tempQuality, tempOutputStream);
                    usedTime = usedTime + 1;
                    // Quality 0 is the last attempt; its output is kept even when still over the
                    // target.
                    if (tempQuality == 0) { // compress to the minimum still does not meet the condition
                        break;
                    }
                    if (isCompressed) {
                        long currentTempImageSize = tempOutputStream.toByteArray().length;
                        if (currentTempImageSize <= rangeOfCompressSize) {
                            break;
                        }
                        tempOutputStream.reset();
                        // Example: a 1,000,000-byte pass against a 630,000 target gives a ratio
                        // near 1.59, so quality drops by 4 to 96 for the next pass.
                        double times = (double) currentTempImageSize / rangeOfCompressSize;
                        tempQuality = tempQuality - getDecreaseValue(times); // the bigger times, the quicker compress quality
                    } else {
                        tempOutputStream.reset();
                        // A failed encode still lowers quality by 2 and retries.
                        tempQuality = tempQuality - DOUBLE_INT;
                    }
                    // Clamping makes the final pass run at exactly 0, which ends the loop.
                    if (tempQuality < 0) {
                        tempQuality = 0;
                    }
                }

                // Nothing is written when the last encode failed.
                if (isCompressed) {
                    outputStream = new FileOutputStream(resizeFile);
                    tempOutputStream.writeTo(outputStream);
                }

                LogUtils.info("ImageUtil", "compressImage-> quality= " + tempQuality + ", count=" +
                    usedTime + ", isCompressed= " + isCompressed);
            } catch (IOException ioe) {
                LogUtils.warn("ImageUtil", "compressImage-> Failed to write stream" + ioe);
                return false;
            } finally {
                IOUtils.closeQuietly(tempOutputStream);
            }
        } catch (SecurityException se) {
            LogUtils.warn("ImageUtil", "compressImage-> SecurityException Failed to write stream" + se);
            return false;
        } catch (Exception e) {
            LogUtils.warn("ImageUtil", "compressImage Unknown Exception Failed to write stream");
            return false;
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
        return isCompressed;
    }

    /**
     * create a ProgressDialog
     *
     * @param context
     * @param runnable
     */
    public static ProgressDialog initProgressDialog(Context context, Runnable runnable, int resId) {
        // The runnable is posted to the main-thread handler 15000 ms ahead, independently of the
        // dialog, and runs then unless removed from that handler. Back presses and outside touches
        // cannot dismiss the dialog, so the caller has to dismiss it.
        HwUtils.getMainThreadHandler().postDelayed(runnable, 15000);
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(resId));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Rotated copies live in a "rotate" folder inside the account's folder, so
     * deleteAccountCacheDirectory removes them too.
     */
    private static String getRotatedPicPath(Context context, long accountId) {
        return CaptureImage.getStoragePath(context) + File.separator + accountId + File.separator + "rotate";
    }

    /**
     * Picks an unused file name in the rotate folder, creating the folder first; a mkdirs failure
     * is only logged. If HwUtils.createUniqueFile throws, it falls back to a counter before the
     * extension, e.g. "a.jpg", then "a-1.jpg", "a-2.jpg", each built from the base name until one
     * does not exist.
     */
    private static File createRotatedFile(Context context, String fileName, long accountId) {
        File newFile = null;
        String rotatedPicPath = getRotatedPicPath(context, accountId);
        File rotatedDir = new File(rotatedPicPath);
        if (!rotatedDir.isDirectory()) {
            if (!rotatedDir.mkdirs()) {
                LogUtils.warn("ImageUtil", "createRotatedFile -> failed to create rotatedDir");
            }
        }
        try {
            newFile = HwUtils.createUniqueFile(rotatedDir, fileName);
        } catch (IOException e) {
            LogUtils.warn("ImageUtil", "createRotatedFile IOException");

            int i = 0;
            newFile = new File(rotatedPicPath, fileName);
            while (newFile.exists()) {
                StringBuffer nameBuffer = new StringBuffer(fileName);
                nameBuffer.insert(nameBuffer.lastIndexOf("."), "-" + (++i));
                newFile = new File(rotatedPicPath, nameBuffer.toString());
            }
        }
        return newFile;
    }

    /**
     * Rotates about the origin, and Bitmap.createBitmap shifts the result back into view, so a 90
     * or 270 degree turn swaps width and height. filter enables bilinear filtering of the
     * transformed pixels.
     */
    public static Bitmap createRotatedBitmap(Bitmap bitmap, int degrees, boolean filter) {
        if (bitmap == null) {
            LogUtils.warn("ImageUtil", "bitmap is null");
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, filter);
    }

    /**
     * Decodes the full image, rotates it by the MediaStore degrees, encodes it as JPEG at quality
     * 100 in memory, and only then writes rotatedFile and returns its Uri. On null arguments, a
     * failed decode or encode, or an I/O error it returns orientationUri.
     */
    private static Uri getRotatedImageUri(Context context, Uri orientationUri,
                                          File rotatedFile, int degrees) {
        if (context == null || orientationUri == null || rotatedFile == null) {
            return orientationUri;
        }
        Bitmap bitmap = null;
        InputStream is = null;
        FileOutputStream fos = null;
        ByteArrayOutputStream orientationOutputStream = null;
        Uri rotatedUri = orientationUri;
        try {
            orientationOutputStream = new ByteArrayOutputStream();
            is = context.getContentResolver().openInputStream(orientationUri);
            bitmap = createRotatedBitmap(BitmapFactory.decodeStream(is), degrees, false);
            if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, orientationOutputStream)) {
                bitmap.recycle();
            } else {
                // This early return still runs the finally block, which deletes rotatedFile
                // because rotatedUri is still the input Uri.
                return orientationUri;
            }

            fos =  new FileOutputStream(rotatedFile);
            orientationOutputStream.writeTo(fos);
            orientationOutputStream.flush();
            rotatedUri = Uri.fromFile(rotatedFile);
         } catch (OutOfMemoryError e) {
            LogUtils.warn("ImageUtil", "getRotatedImageUri->OutOfMemoryError");
         } catch (FileNotFoundException e) {
            LogUtils.warn("ImageUtil", "getRotatedImageUri->FileNotFoundException");
         } catch (IOException e) {
            LogUtils.warn("ImageUtil", "getRotatedImageUri->IOException");
         } finally {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(orientationOutputStream);
            // createRotatedFile made the file already, so it goes when the original uri is returned.
            if (rotatedUri == orientationUri) {
                rotatedFile.delete();
            }
        }
        return rotatedUri;
    }

    /**
     * Completion receives the list with rotated entries swapped in, plus the reason given to the
     * task as requestCode.
     */
    public interface LoadRotatedImageTaskCallback {
        void onRotatedImageTaskCompleted(ArrayList<Uri> selectedImageUriList, int requestCode);
        void onRotatedImageTaskCancel();
    }

    /**
     * Runs processOrientationChangedImage off the UI thread. The selected list is changed in
     * place, and that same list object is returned and passed to the callback, so the caller's
     * list is updated too. AsyncTask delivers both callbacks on the UI thread.
     */
    public static class LoadRotatedImageTask extends AsyncTask<Void, Void, ArrayList<Uri>> {
        private volatile ArrayList<Uri> mSelectedUriList;
        private Context mContext;
        private int mReason;
        private long mAccountId;
        private LoadRotatedImageTaskCallback mCallback;

        public LoadRotatedImageTask(Context context, int reason, long accountId, ArrayList<Uri> selectedUriList,
                                    LoadRotatedImageTaskCallback callback) {
            mContext = context;
            mReason = reason;
            mAccountId = accountId;
            mSelectedUriList = selectedUriList;
            mCallback = callback;
        }

        @Override
        protected ArrayList<Uri> doInBackground(Void... params) {
            processOrientationChangedImage(mContext, mSelectedUriList, mAccountId);
            return mSelectedUriList;
        }

        @Override
        protected void onPostExecute(ArrayList<Uri> selectedImageUris) {
            super.onPostExecute(selectedImageUris);
            LogUtils.warn("ImageUtil", "LoadRotatedImageTask completed");
            // reason is forwarded unchanged as the requestCode.
            mCallback.onRotatedImageTaskCompleted(selectedImageUris, mReason);
        }

        @Override
        protected void onCancelled(){
            super.onCancelled();
            // AsyncTask skips onPostExecute for a cancelled task, so only one of the two callback
            // methods fires.
            mCallback.onRotatedImageTaskCancel();
        }

        /**
         * Queries MediaStore for the selected image ids. For each row with a non-zero orientation
         * it writes an upright copy and replaces that list entry with the copy's Uri. Entries with
         * orientation 0, non-images and failed rotations keep their Uri.
         */
        private  void processOrientationChangedImage(Context context, ArrayList<Uri> selectedUris, long accountId) {
            LogUtils.info("ImageUtil", "processOrientationChangedImage start size :%s", selectedUris.size());

            // Column order matters: the loop reads _ID at 0, DISPLAY_NAME at 1 and ORIENTATION at
            // 2.
            final String[] projection = {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.ORIENTATION,
            };
            List<String> params = new ArrayList<String>();
            String selection = getSelection(context, selectedUris, params);
            // No image Uris means no placeholders and a selection of "_id in ()", so the query is
            // skipped and the list is returned unchanged.
            if (params.isEmpty()) {
                return;
            }

            Cursor imagesCursor = null;
            try {
                imagesCursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        params.toArray(new String[params.size()]),
                        null);
                while (imagesCursor.moveToNext()) {
                    int degrees = imagesCursor.getInt(2);
                    if (degrees == 0) {
                        continue;
                    }
                    // Matching relies on Uri equality with an id-based external content Uri, so
                    // selected entries in any other form, such as a file Uri, are not replaced.
                    Uri orientationChangedUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            imagesCursor.getLong(0));
                    int index = selectedUris.indexOf(orientationChangedUri);
                    if (index < 0) {
                        LogUtils.warn("ImageUtil", "orientationChangedUri not in selected list");
                        continue;
                    }

                    // The MediaStore display name names the rotated copy.
                    File rotatedFile = createRotatedFile(context, imagesCursor.getString(1), accountId);
                    selectedUris.set(index, getRotatedImageUri(context, orientationChangedUri, rotatedFile, degrees));
                }
                LogUtils.info("ImageUtil", "processOrientationChangedImage end size :%s", selectedUris.size());
            } finally {
                if (imagesCursor != null) {
                    imagesCursor.close();
                }
            }
        }

        /**
         * Builds "_id in (?,?,...)" with one placeholder per image Uri and adds each Uri's last
         * path segment to params as the id. For example, three image Uris give "_id in (?,?,?)"
         * and three ids, while non-images add nothing.
         */
        private String getSelection(Context context, ArrayList<Uri> selectedUris, List<String> params) {
            boolean isFirst = true;
            StringBuffer conditionsBuffer = new StringBuffer(MediaStore.Images.Media._ID);
            conditionsBuffer.append(" in (");
            for (Uri uri : selectedUris) {
                if (!ImageUtil.isImage(context, uri)) {
                    continue;
                }
                params.add(uri.getLastPathSegment());
                if (isFirst) {
                    conditionsBuffer.append("?");
                    isFirst = false;
                } else {
                    conditionsBuffer.append(",?");
                }
            }
            conditionsBuffer.append(")");
            return conditionsBuffer.toString();
        }
    }

    /**
     * For each attachment of the message, deletes its file if it lies in the rotate folder of the
     * attachment's own account; ids of zero or below are ignored.
     */
    public static void deleteRotatedImageOfMessage(Context context, long messageId) {
        if (context == null || messageId <= 0) {
            LogUtils.warn("ImageUtil", "deleteResizedImageWithMessageId -> messageId=" + messageId);
            return;
        }
        EmailContent.Attachment[] attachmentList = EmailContent.Attachment.restoreAttachmentsWithMessageId(context,
                messageId);
        if (attachmentList != null && attachmentList.length > 0) {
            for (EmailContent.Attachment attachment : attachmentList) {
                deleteRotatedPicFile(context, attachment.getContentUri(), attachment.mAccountKey);
            }
        }
    }

    /**
     * Deletes the file behind contentUri only when it is an image and its canonical path starts
     * with the account's rotate folder. Canonicalising resolves "." and ".." segments and links
     * before the comparison. An empty Uri or an accountId of -1 does nothing.
     */
    public static void deleteRotatedPicFile(Context context, String contentUri, long accountId) {
        if (context == null || TextUtils.isEmpty(contentUri) || accountId == -1) {
            return;
        }
        String rotatedPicPath = getRotatedPicPath(context, accountId);
        Uri uri = Uri.parse(contentUri);
        String path = uri.getPath();
        File file = new File(path);
        try {
            String canonical = file.getCanonicalPath();
            if (isImage(context, uri) && canonical.startsWith(rotatedPicPath)) {
                if (!file.delete()) {
                    LogUtils.warn("ImageUtil", "deleteRotatedPicFile -> failed to delete file");
                }
            }
        } catch (IOException e) {
            LogUtils.warn("ImageUtil", "isRotatedPicPath IOException");
        }
    }

    /**
     * Returns true when the canonical form of path contains the account's rotate folder path,
     * lower-cased in the English locale, anywhere in it. Returns false on bad arguments or when
     * canonicalisation fails.
     */
    public static boolean isRotatedPicPath(Context context, String path, long accountId) {
        if (context == null || TextUtils.isEmpty(path) || accountId == -1) {
            return false;
        }
        File file = new File(path);
        String rotatedPicPath = getRotatedPicPath(context, accountId);
        try {
            return file.getCanonicalPath().contains(rotatedPicPath.toLowerCase(Locale.ENGLISH));
        } catch (IOException e) {
            LogUtils.warn("ImageUtil", "isRotatedPicPath IOException");
            return false;
        }
    }
}
