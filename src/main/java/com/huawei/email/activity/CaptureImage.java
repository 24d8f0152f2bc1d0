/*
 * Starts the camera app for a photo, or for photo-and-video capture when a video size limit is
 * given, and later turns the result into attachment Uris. getCaptureImageIntent names the output
 * file through a shared time-based namer, keeps its file Uri in the static sLatestCaptureUri, and
 * hands the camera a content Uri with read and write permission. After the capture returns,
 * getCaptureAttachmentUri reads that static Uri back. For a file Uri it renames the file to drop
 * the ".temp" marker and add a suffix chosen from the result's mime type. deleteTempMediaFile
 * clears leftover ".temp" files from the external cache directory.
 */
package com.huawei.email.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CaptureImage {
    private static final String TAG = "CaptureImage";

    /**
     * Builds time based image file names, adding a counter for names taken within the same second
     */
    private static class ImageFileNamer {
        private SimpleDateFormat mFormat;

        /**
         * Timestamp in milliseconds of the first name built in the current second. It is zero
         * until the first call, so a first call at any real time resets the counter.
         */
        private long mLastDate;

        /**
         * Number of extra names built within the second held by mLastDate, appended as the "_n"
         * suffix.
         */
        private int mSameSecondCount;

        private ImageFileNamer(String format) {
            mFormat = new SimpleDateFormat(format);
        }

        private String buildDefaultName() {
            long currentTime = System.currentTimeMillis();
            return buildName(currentTime);
        }

        /**
         * Example trace: a call at 5200 ms gives the bare formatted name. A call at 5900 ms falls
         * in the same second 5 and gets "_1", and one at 5950 ms gets "_2". A call at 6100 ms
         * starts a new second, resets the counter to 0 and gets no suffix. Every name ends in
         * ".temp", which getFileNameWithoutExt and deleteTempMediaFile look for.
         */
        private String buildName(long dateTaken) {
            Date date = new Date(dateTaken);
            mFormat.setTimeZone(TimeZone.getDefault());
            String result;
            synchronized (mFormat) {
                result = mFormat.format(date);
            }

            StringBuilder tmpResult = new StringBuilder(result);
            // The check compares whole seconds, matching the second resolution of the pattern.
            // Without the counter, two calls in one second would produce the same file name.
            if ((dateTaken / 1000) == (mLastDate / 1000)) {
                mSameSecondCount++;
                tmpResult.append("_").append(mSameSecondCount);
            } else {
                mLastDate = dateTaken;
                mSameSecondCount = 0;
            }
            tmpResult.append(".temp");
            return tmpResult.toString();
        }
    }

    /**
     * A single namer serves the whole class, so the same-second counter carries across every
     * capture.
     */
    private static ImageFileNamer sImageFileNamer = new ImageFileNamer("'IMG'_yyyyMMdd_HHmmss");

    /**
     * Only the Context-based intent path sets this; the File overload never does. Each capture
     * overwrites it, and it is read back when the result arrives.
     */
    private static Uri sLatestCaptureUri = null;

    private CaptureImage() {
    }

    /**
     * A failure to start the camera is only logged: no activity starts and the caller gets no
     * signal.
     */
    static void captureImage(Activity activity, int requestcode, long videoSize) {
        Intent intent = getCaptureImageIntent(activity, videoSize);
        try {
            activity.startActivityForResult(intent, requestcode);
        } catch (ActivityNotFoundException | SecurityException e) {
            LogUtils.error(TAG, "captureImage->take image fail, try to start by MediaIntent" + e);
        }
    }

    /**
     * CaptureImage by Fragment
     *
     * @param fragment    fragment
     * @param requestcode requestcode
     * @param videoSize   videoSize
     */
    public static void captureImage(Fragment fragment, int requestcode, long videoSize) {
        if (fragment == null) {
            LogUtils.warn(TAG, "captureImage -> Invalid param");
            return;
        }

        // The intent is built before the launch, so the shared Uri is updated and the permission
        // granted even if the launch then fails.
        Intent intent = getCaptureImageIntent(fragment.getContext(), videoSize);
        try {
            fragment.startActivityForResult(intent, requestcode);
        } catch (ActivityNotFoundException | SecurityException e) {
            LogUtils.error(TAG, "captureImage->take image fail, try to start by MediaIntent" + e);
        }
    }

    private static Intent getCaptureImageIntent(Context context, long videoSize) {
        Intent intent = null;
        LogUtils.debug(TAG, "captureImage()-->videoSize = " + videoSize);
        // A positive videoSize selects the combined capture action with quality and size-limit
        // extras. Zero or a negative value selects plain image capture.
        if (videoSize > 0L) {
            intent = new Intent("com.huawei.media.action.IMAGE_AND_VIDEO_CAPTURE");
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 4);
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, videoSize);
        } else {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        // Pins the intent to the same package that receives the Uri grant below, so only that
        // package can handle it.
        intent.setPackage("com.huawei.camera");
        String filename = createImageName();
        String nameWithoutExt = getFileNameWithoutExt(filename);
        // The file Uri is kept for getCaptureAttachmentUri. The camera gets the converted content
        // Uri plus a read/write grant, because a separate app needs permission to write through
        // this app's Uri.
        sLatestCaptureUri = getImageFileUri(context, filename);
        Uri outputUri = HwUtils.convertFileUriToContentUri(context, sLatestCaptureUri);
        context.grantUriPermission("com.huawei.camera", outputUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.putExtra("save_output", true);
        // The camera is told the base name without the ".temp" marker.
        intent.putExtra("output_name", nameWithoutExt);
        return intent;
    }

    /**
     * CaptureImage by activity
     *
     * @param activity         activity
     * @param requestcode      requestcode
     * @param cacheImageFile   cacheImageFile
     */
    static void captureImage(Activity activity, int requestcode, File cacheImageFile) {
        // Unlike the other overloads, this one writes to the caller's file, leaves
        // sLatestCaptureUri unchanged and grants no Uri permission itself.
        if (activity == null) {
            LogUtils.warn(TAG, "captureImage activity == null");
            return;
        }
        if (cacheImageFile == null) {
            LogUtils.warn(TAG, "captureImage cacheImageFile == null");
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setPackage("com.huawei.camera");
        intent.putExtra(MediaStore.EXTRA_OUTPUT,HwUtils.convertFileUriToContentUri(activity , Uri.fromFile(cacheImageFile)));
        intent.putExtra("save_output", true);
        intent.putExtra("output_name", getFileNameWithoutExt(cacheImageFile.getName()));
        Utils.safeStartActivityForResult(activity, intent, requestcode);
    }

    /**
     * getFileNameWithoutExt
     *
     * @param name name
     * @return String
     */
    public static String getFileNameWithoutExt(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        // Worked examples: "IMG_a_1.temp" gives "IMG_a_1", and "x.temp.y" gives "x". A name
        // without ".temp" comes back whole. ".temp" alone splits into only empty strings, which
        // split drops, so the array is empty and "" is returned.
        String[] array = name.split("\\.temp");
        String nameWithoutExt = "";
        if (array.length > 0) {
            nameWithoutExt = array[0];
        }
        return nameWithoutExt;
    }

    private static Uri getImageFileUri(Context context, String filename) {
        return HwUtils.getCaptureImageFileUri(context, filename);
    }

    public static String getStoragePath(Context context) {
        return HwUtils.getStoragePath(context);
    }

    private static String createImageName() {
        return sImageFileNamer.buildDefaultName();
    }

    /**
     * get sLatestCaptureUri
     *
     * @return Uri
     */
    public static Uri getLatestCaptureUri() {
        return sLatestCaptureUri;
    }

    /**
     * getCameraFileSuffixByIntent
     *
     * @param intent intent
     * @return String
     */
    public static String getCameraFileSuffixByIntent(Intent intent) {
        // A null intent yields ".JPG". A missing mime type yields "", as does any type that is
        // neither mp4 nor 3gpp.
        if (intent == null) {
            return ".JPG";
        }

        String mimetype = intent.getStringExtra("mimeType");
        if (TextUtils.isEmpty(mimetype)) {
            LogUtils.debug(TAG, "getFileExtByIntent()-->mimeType is Empty");
            return "";
        }

        // Lower-casing with a fixed English locale lets "video/MP4" match "mp4" whatever the
        // device locale is.
        mimetype = mimetype.toLowerCase(Locale.ENGLISH);
        if (mimetype.contains("mp4")) {
            return ".mp4";
        } else if (mimetype.contains("3gpp")) {
            return ".3gp";
        } else {
            return "";
        }
    }

    /**
     * getCaptureAttachmentUri
     *
     * @param context context
     * @param intent intent
     * @return ArrayList<Uri>
     */
    public static ArrayList<Uri> getCaptureAttachmentUri(Context context, Intent intent) {
        // The list holds at most one Uri. It is empty when no capture went through the intent path
        // or when context is null.
        ArrayList<Uri> outputs = new ArrayList<>();
        Uri latestUri = getLatestCaptureUri();
        if (latestUri != null && context != null) {
            LogUtils.debug(TAG, "getCaptureAttachmentUri: " + latestUri);
            // Only file Uris are renamed; any other scheme is returned exactly as stored.
            if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(latestUri.getScheme())) {
                String fileSuffix = getCameraFileSuffixByIntent(intent);
                latestUri = renamePhotoOrVideoByMimeType(context, latestUri, fileSuffix);
            }
            outputs.add(latestUri);
        } else {
            LogUtils.warn(TAG, "latestUri is null ");
        }
        return outputs;
    }

    private static Uri renamePhotoOrVideoByMimeType(Context context, Uri uri, String fileSuffix) {
        String filePath = uri.getPath();
        File oldFile = new File(filePath);
        String storagePath = getStoragePath(context);
        String tmpStorageFile = getFileNameWithoutExt(uri.getLastPathSegment());
        // Example: last segment "IMG_a_2.temp" with suffix ".mp4" becomes storagePath/IMG_a_2.mp4,
        // and an empty suffix leaves IMG_a_2. The target sits under the storage path wherever the
        // old file was.
        String newFilePath = storagePath + "/" + tmpStorageFile + fileSuffix;

        File newFile = new File(newFilePath);
        // File.renameTo reports failure by returning false, for example across file systems,
        // rather than by throwing.
        boolean ret = oldFile.renameTo(newFile);
        if (!ret) {
            LogUtils.warn(TAG, "renamePhotoOrVideoByMimetype->file rename failed !");
            return uri;
        }
        // The uri of the new path is returned once the file is renamed. Otherwise the original uri
        // is returned.
        return Uri.fromFile(newFile);
    }

    /**
     * 删除外部缓存目录中名称含有 .temp 的临时文件
     */
    public static void deleteTempMediaFile() {
        File cacheDir = HwUtils.getExternalCacheDir();
        boolean isSuccess;
        // mkdirs also returns false when the directory already exists, so its result is only
        // logged and the isDirectory check decides.
        isSuccess = cacheDir.mkdirs();
        LogUtils.debug(TAG, "deleteTempMediaFile-->mkdirs isSuccess " + isSuccess);
        if (!cacheDir.isDirectory()) {
            LogUtils.warn(TAG, "the cache file is not a directory");
            return;
        }
        File[] fileList = cacheDir.listFiles();
        // listFiles returns null on an I/O error.
        if (fileList == null) {
            LogUtils.warn(TAG, "deleteTempMediaFile->fileList is null");
            return;
        }
        for (File file : fileList) {
            // Only regular files whose name contains ".temp" anywhere are deleted, and
            // subdirectories are left alone. A failed delete is logged without stopping the loop.
            if (file.isFile() && !TextUtils.isEmpty(file.getName())
                    && file.getName().contains(".temp")) {
                isSuccess = file.delete();
                if (!isSuccess) {
                    LogUtils.warn(TAG, "deleteTempMediaFile->file delete failed !");
                }
            }
        }
    }
}
