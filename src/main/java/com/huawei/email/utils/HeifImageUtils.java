/*
 * Converts HEIC/HEIF attachments in a list of URIs into JPEG copies in the app cache and hands the
 * list back through OnHEIF2JPGConvertCallback. A caller counts HEIF entries with getHeifImageCount
 * and passes that count to showDialogForHeif2Jpeg. Cancel delivers the list unchanged; Convert
 * shows a progress dialog and starts HeifConvertAsyncTask plus a watcher thread that enforces a
 * time limit. The task resolves each HEIF entry to a file path, calls a converter found by
 * reflection, and swaps the entry for a file URI to the new JPEG. onPostExecute and the watcher's
 * timeout path share a delivery lock, so the callback fires at most once per conversion.
 */
package com.huawei.email.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.utility.Utility;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.PatternSyntaxException;

public class HeifImageUtils {
    /**
     * Marker that getNewAttachmentNameByUri puts into every generated JPEG name; deleteHeifFile
     * only deletes cache paths that contain it, so other files are not touched.
     */
    private static final String HEIF_JPG_FLAG = "HEIF_JPG";
    private static final String LOG_TAG = "HeifImageUtils";
    /**
     * Lower bound for the watcher's wait. The wait is MILLIS_PER_IMAGE per HEIF image but never
     * less than this.
     */
    private static final long MAX_WAIT_TIME = 30000;
    private static final int MILLIS_PER_IMAGE = 3000;

    /**
     * Timestamp prefix for generated names, down to milliseconds; it is formatted with Locale.US
     * so the digits are ASCII whatever the device locale.
     */
    private static final String NEW_FILE_NAME_DATE_PATTERN = "yyyyMMdd_hhmmssSSS";

    /**
     * Interface for selectCallback.
     *
     */
    public interface OnHEIF2JPGConvertCallback {
        /**
         * list finish handler.
         *
         * @param selectedItemList selectedItemList
         */
        void onFinishList(ArrayList<Uri> selectedItemList);
    }

    private HeifImageUtils() {
    }

    /**
     * Delete cache file.
     *
     * @param filePath path of the file to delete
     */
    private static void deleteCacheFile(String filePath) {
        if (filePath == null) {
            LogUtils.warn(LOG_TAG, "deleteCacheFile->filePath is null. ");
            return;
        }
        File cacheFile = new File(filePath);
        // A missing file is only logged, so deleting the same path twice is harmless.
        if (cacheFile.exists()) {
            LogUtils.debug(LOG_TAG, "deleteCacheFile->start to delete cache file ");
            if (!cacheFile.delete()) {
                LogUtils.warn(LOG_TAG, "deleteCacheFile->failed to delete file");
            }
        } else {
            LogUtils.warn(LOG_TAG, "deleteCacheFile->start to delete cache file ,but file not exist");
        }
    }

    /**
     * Deletes a generated JPEG only when the path lies under this app's cache directory and
     * carries HEIF_JPG_FLAG; any other path, such as a user's original attachment, is left alone.
     */
    public static void deleteHeifFile(Context context, String filePath) {
        if (filePath == null || context == null) {
            LogUtils.warn(LOG_TAG, "deleteHeifFile->file or context is null. ");
            return;
        }
        if (filePath.contains(context.getCacheDir().getAbsolutePath())) {
            if (filePath.contains(HEIF_JPG_FLAG)) {
                filePath = filePath.replaceFirst("file://", "");
                deleteCacheFile(filePath);
            }
        }
    }

    /**
     * Return the number of heif images in the list.
     */
    public static int getHeifImageCount(Context context, ArrayList<Uri> selectedItemList) {
        int heifCount = 0;
        if (selectedItemList == null || context == null) {
            LogUtils.warn(LOG_TAG, "getHeifImageCount->selectedItemList or context is null. ");
            return heifCount;
        }
        // Detection uses only the display-name extension, the same test the task applies. The
        // count therefore matches the number of entries the task will try, and it becomes the
        // total shown in the progress text.
        for (Uri attachment : selectedItemList) {
            String name = Utility.getContentFileName(context, attachment);
            if (HeifImageUtils.isHeifFormatImage(name)) {
                heifCount++;
            }
        }
        return heifCount;
    }

    /**
     * Return true if this is a heif format file.
     *
     * @param name isHeifFormatImage
     * @return if heic or heif return true,else return false
     */
    public static boolean isHeifFormatImage(String name) {
        // Null or empty names, for example when no display name could be resolved, count as not
        // HEIF.
        if (TextUtils.isEmpty(name)) {
            LogUtils.warn("HeifImageUtils", "isHeifFormatImage->name null. ");
            return false;
        }
        // Case-insensitive suffix test: "IMG.HEIC" and "photo.heif" match, while "x.heics" does
        // not. Locale.ENGLISH keeps the lowercasing independent of the device locale.
        return (name.toLowerCase(Locale.ENGLISH).endsWith(".heic")
                || name.toLowerCase(Locale.ENGLISH).endsWith(".heif"));
    }

    /**
     * Confirm dialog for converting heif images to jpeg.
     *
     * @param context context
     * @param callBack for dismiss
     */
    public static void showDialogForHeif2Jpeg(Activity context, ArrayList<Uri> selectedItemList,
            int count2convert, final OnHEIF2JPGConvertCallback callBack) {
        // When any argument is null, no dialog is shown and nothing is delivered.
        if (context == null || selectedItemList == null || callBack == null) {
            LogUtils.warn("HeifImageUtils", "showDialogForHeif2Jpeg->param is null. ");
            return;
        }
        String message = context.getResources().getString(R.string.confirm_convert_dialog_message);
        String positiveBtn = context.getResources().getString(R.string.confirm_convert_dialog_convert);
        // Cancel hands back the list unchanged. Convert starts the conversion, which later
        // delivers the same list object with converted entries replaced in place.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveBtn, (dialog, which) ->
                        startHandleTransHEIF2JPG(context, selectedItemList, count2convert, callBack))
                .setNegativeButton(R.string.cancel, (dialog, which) -> callBack.onFinishList(selectedItemList))
                .create()
                .show();
    }

    /**
     * The dialog can't be dismissed by touch or back, so it stays until onPostExecute or the
     * timeout path cancels it. Null number and percent formats hide the built-in counters, because
     * progress is written into the message text instead.
     */
    private static ProgressDialog showProgressDialog(Activity context) {
        ProgressDialog progressDlg = new ProgressDialog(context);
        progressDlg.setIndeterminate(true);
        progressDlg.setMessage(context.getResources().getString(R.string.progress_dialog_converting));
        progressDlg.setCanceledOnTouchOutside(false);
        progressDlg.setCancelable(false);
        progressDlg.setProgressNumberFormat(null);
        progressDlg.setProgressPercentFormat(null);
        progressDlg.show();
        return progressDlg;
    }

    private static void startHandleTransHEIF2JPG(Activity context, ArrayList<Uri> selectedItemList,
            int count2convert, final OnHEIF2JPGConvertCallback callBack) {
        ProgressDialog progressDlg = showProgressDialog(context);
        HeifConvertAsyncTask task = new HeifConvertAsyncTask(context,
                selectedItemList, count2convert, progressDlg, callBack);
        task.execute();
        // The watcher thread blocks on task.get so the UI thread never waits. On timeout it
        // cancels the task, and the list is delivered once, by whichever of onPostExecute or this
        // thread claims it first. Any entries already replaced stay replaced.
        new Thread(() -> {
            // Example: 4 images give 12000 ms, which is raised to the 30000 ms floor; 15 images
            // give 45000 ms.
            long waitTime = MILLIS_PER_IMAGE * count2convert;
            if (waitTime <= MAX_WAIT_TIME) {
                waitTime = MAX_WAIT_TIME;
            }
            try {
                task.get(waitTime, TimeUnit.MILLISECONDS);
            } catch (CancellationException except) {
                LogUtils.warn(LOG_TAG, "startHandleTransHEIF2JPG CancellationException."+ except.getMessage());
            } catch (InterruptedException e) {
                LogUtils.warn(LOG_TAG, "startHandleTransHEIF2JPG InterruptedException.");
            } catch (ExecutionException e) {
                LogUtils.warn(LOG_TAG, "startHandleTransHEIF2JPG ExecutionException.");
            } catch (TimeoutException e) {
                LogUtils.warn(LOG_TAG, "startHandleTransHEIF2JPG TimeoutException.");
                task.cancel(true);
                // A false result means onPostExecute already delivered the list, so the timeout
                // path stops without a toast or a second callback.
                if (!task.claimDelivery()) {
                    return;
                }
                // claimDelivery took the lock that the task holds while swapping entries, so no
                // swap is in progress at this point. Any later swap sees isCancelled and deletes
                // its JPEG instead.
                progressDlg.cancel();
                String stopForTimeOut = context.getResources().getString(R.string.convert_heif_time_out);
                HwUtils.showToast(context.getApplicationContext(), stopForTimeOut, true);
                callBack.onFinishList(selectedItemList);
            }
        }).start();
    }

    /**
     * Create new file name.
     *
     * @param context for getCacheDir
     * @param path for set Extension
     * @return new file name
     */
    private static String getNewAttachmentNameByUri(Context context, Uri path) {
        String dir = context.getCacheDir().getAbsolutePath();
        SimpleDateFormat format = new SimpleDateFormat(NEW_FILE_NAME_DATE_PATTERN, Locale.US);
        String oriDisplayName = Utility.getContentFileName(context, path);
        // Only HEIF names reach here, so a dot is present: "IMG_0012.heic" becomes "IMG_0012.JPG".
        String jpgDisplaName = oriDisplayName.substring(0, oriDisplayName.lastIndexOf(".")) + ".JPG";
        // The result looks like "<cacheDir>/<timestamp>HEIF_JPG_IMG_0012.JPG", which carries the
        // flag that deleteHeifFile looks for.
        return dir + "/" + format.format(new Date()) + HEIF_JPG_FLAG + "_" + jpgDisplaName;
    }

    /**
     * attachmentUri = content://com.android.email.provider/
     * attachment/cachedFile/1/f6d77004438443588e925ffe09b3050b?filePath=/storage/emulated/100/Foxmail/filename.doc
     * attachmentUri = file://storage/emulated/100/Foxmail/filename.doc
     * attachmentUri = content://media/images/12345
     */
    private static String getAttachmentPathByUri(Context context, String attachmentUri) {
        // A null URI gives an empty string rather than null.
        if (attachmentUri == null) {
            LogUtils.warn(LOG_TAG, "getAttachmentPathByUri->attachmentUri is null");
            return "";
        }
        String attachmentPath;
        try {
            // The checks run in sequence, and a later match overwrites the earlier result. Media
            // URIs are resolved through the media provider and then decoded; every other URI
            // starts as the URI string itself.
            if (attachmentUri.startsWith("content://media")) {
                attachmentPath = HwUtils.getFilePathFromMediaProvider(context, Uri.parse(attachmentUri));
                attachmentPath = Uri.decode(attachmentPath);
            } else {
                attachmentPath = attachmentUri;
            }
            if (attachmentUri.startsWith("file:///") && attachmentPath != null) {
                attachmentPath = attachmentPath.replace("file://", "");
            }
            // Cached-file URIs from the email provider carry the real path in their filePath query
            // parameter, as in the example above.
            if (attachmentUri.startsWith("content://com.android.email.provider/attachment/cachedFile")) {
                Uri uri = Uri.parse(attachmentUri);
                attachmentPath = uri.getQueryParameter("filePath");
            }
            // File-provider root URIs map to whatever follows the fixed prefix:
            // ".../root/storage/x.heic" gives "/storage/x.heic".
            if ((attachmentUri.startsWith("content://com.huawei.hidisk.fileprovider/root"))) {
                String regex = "content://com\\.huawei\\.hidisk\\.fileprovider/root";
                attachmentPath = attachmentUri.replaceFirst(regex, "");
            }
        } catch (PatternSyntaxException | UnsupportedOperationException ex) {
            // On any failure the result is null, and that null is passed to the converter as the
            // source path.
            attachmentPath = null;
            LogUtils.warn(LOG_TAG, "getAttachmentPathByUri->Exception ex: ", ex);
        } catch (Exception ex) {
            attachmentPath = null;
            LogUtils.warn(LOG_TAG, "getAttachmentPathByUri Unknown exception");
        }
        return attachmentPath;
    }

    /**
     * Converts on a background thread and reports progress per image. It mutates the caller's list
     * in place, and either onPostExecute or the watcher thread delivers that list.
     */
    public static class HeifConvertAsyncTask extends AsyncTask<Void, Integer, Void> {
        private static final String LOG_TAG = "HeifConvertAsyncTask";
        /**
         * Progress value that means the conversion failed or is unavailable. Real progress values
         * start at 1, so 0 never collides with them.
         */
        private static final int TRANS_NOT_STAST_CODE = 0;
        Activity mActivity;
        ArrayList<Uri> mSelectedItemList;
        int mCount2convert;
        ProgressDialog mProgressDlg;
        OnHEIF2JPGConvertCallback mCallback;
        /**
         * Guards mDelivered and the in-place swaps of list entries; the background thread, the UI
         * thread and the watcher thread all use it.
         */
        private final Object mDeliveryLock = new Object();
        private boolean mDelivered;

        private HeifConvertAsyncTask(Activity context, ArrayList<Uri> selectedItemList, int count2convert,
                ProgressDialog progressDlg, final OnHEIF2JPGConvertCallback callBack) {
            mActivity = context;
            mSelectedItemList = selectedItemList;
            mCount2convert = count2convert;
            mProgressDlg = progressDlg;
            mCallback = callBack;
        }

        /**
         * Returns true to exactly one caller, the first of onPostExecute or the watcher's timeout
         * path; every later call returns false.
         */
        private boolean claimDelivery() {
            synchronized (mDeliveryLock) {
                if (mDelivered) {
                    return false;
                }
                mDelivered = true;
                return true;
            }
        }

        /**
         * Asynchronous task to convert Heif to Jpeg image.
         *
         * @param context has the correct uri
         * @param attachmentList list need to replaced the uri
         */
        private void convertHeif2JpegAndUpdateAttachList(final Activity context, ArrayList<Uri> attachmentList) {
            Method methodConvertHeif2Jpg;
            try {
                // The converter is looked up as a static convertHeifToJpg(sourcePath, targetPath)
                // that returns an int status. If the class or method is absent, one failure toast
                // is published and the list is left unchanged.
                Class<?> clasz = Class.forName("android.media.HeifUtilsEx");
                methodConvertHeif2Jpg = clasz.getMethod("convertHeifToJpg", String.class, String.class);
            } catch (ClassNotFoundException e) {
                LogUtils.error(LOG_TAG, "convertHeif2JpegAndUpdateAttachList->ClassNotFoundException exception.");
                publishProgress(HeifConvertAsyncTask.TRANS_NOT_STAST_CODE);
                return;
            } catch (NoSuchMethodException e) {
                LogUtils.error(LOG_TAG, "convertHeif2JpegAndUpdateAttachList->NoSuchMethodException exception."
                        + e.toString());
                publishProgress(HeifConvertAsyncTask.TRANS_NOT_STAST_CODE);
                return;
            }

            int totalSize = attachmentList.size();
            int index = 0;
            boolean hasError = false;
            // Iterating by index lets a converted entry be replaced at the same position; set
            // never changes the list's size.
            for (int i = 0; i < totalSize; ++i) {
                // Checked before each image. After the watcher cancels on timeout, the exception
                // ends the loop so no further images are converted.
                if (this.isCancelled()) {
                    LogUtils.warn(LOG_TAG, "convertHeif2JpegAndUpdateAttachList stop for timeOut. ");
                    throw new RuntimeException("convertHeif2JpegAndUpdateAttachList stop for timeOut.");
                }
                Uri attachment = attachmentList.get(i);
                String name = Utility.getContentFileName(context.getApplicationContext(), attachment);
                if (!HeifImageUtils.isHeifFormatImage(name)) {
                    continue;
                }
                // index counts only HEIF images. With 3 HEIF among 5 entries, progress reads 1, 2,
                // 3 against mCount2convert.
                ++index;
                String oldAttachmentPath = getAttachmentPathByUri(context.getApplicationContext(),
                        attachment.toString());
                String newAttachmentName = getNewAttachmentNameByUri(context.getApplicationContext(), attachment);
                // Starts as a non-zero status, so a reflective call that throws counts as a
                // failure; a converter return of 0 means success.
                int error = 2;
                try {
                    Object retObj = methodConvertHeif2Jpg.invoke(null, oldAttachmentPath, newAttachmentName);
                    error = (int)retObj;
                    LogUtils.info(LOG_TAG, "convertHeif2JpegAndUpdateAttachList->index " + index);
                } catch (IllegalAccessException e) {
                    LogUtils.error(LOG_TAG, "convertHeif2JpegAndUpdateAttachList->IllegalAccessException exception.");
                } catch (InvocationTargetException e) {
                    LogUtils.error(LOG_TAG, "convertHeif2JpegAndUpdateAttachList->InvocationTargetException exception.");
                }

                if (error == 0) {
                    File newAttachmentFile = new File(newAttachmentName);
                    // The entry is swapped only when the converter reported success and the target
                    // file actually exists.
                    if (newAttachmentFile.exists()) {
                        // when timeout, delete heif file that has not finish.
                        synchronized (mDeliveryLock) {
                            // Checking isCancelled while holding mDeliveryLock matters because the
                            // watcher cancels before claiming that lock. Either the watcher waits
                            // for this swap to finish, or this branch deletes the new JPEG instead
                            // of exposing it.
                            if (!this.isCancelled()) {
                                attachmentList.set(i, Uri.fromFile(newAttachmentFile));
                            } else {
                                HeifImageUtils.deleteHeifFile(context.getApplicationContext(), newAttachmentName);
                                LogUtils.warn(LOG_TAG, "convertHeif2JpegAndUpdateAttachList->deleteHeifFile:" + index);
                            }
                        }
                    }
                } else {
                    // One failed image does not stop the rest; a single failure toast is published
                    // after the loop.
                    hasError = true;
                    LogUtils.warn(LOG_TAG, "convertHeif2JpegAndUpdateAttachList->error: " + error);
                }
                // Published for every HEIF image, whether or not its conversion succeeded.
                publishProgress(index);
            }
            if (hasError) {
                publishProgress(HeifConvertAsyncTask.TRANS_NOT_STAST_CODE);
            }
            try {
                // Adds a 300 ms pause before doInBackground returns and onPostExecute closes the
                // dialog.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                LogUtils.warn(LOG_TAG,
                        "convertHeif2JpegAndUpdateAttachList->InterruptedException:" + e.toString());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            convertHeif2JpegAndUpdateAttachList(mActivity, mSelectedItemList);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // If the watcher already timed out and delivered the list, this does nothing.
            if (claimDelivery()) {
                mProgressDlg.cancel();
                mCallback.onFinishList(mSelectedItemList);
            }
            super.onPostExecute(param);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // A value of 0 shows the failure toast; any other value rewrites the dialog message as
            // a done/total count.
            if (values[0] == HeifConvertAsyncTask.TRANS_NOT_STAST_CODE) {
                String prompt = mActivity.getResources().getString(R.string.convert_heif_fail);
                HwUtils.showToast(mActivity.getApplicationContext(), prompt, true);
            } else {
                mActivity.runOnUiThread(() -> {
                    String prompt = mActivity.getResources().getString(R.string.progress_dialog_converting);
                    // In Arabic the total comes first: with 2 of 5 done the text is prompt + "
                    // 5/2" instead of prompt + " 2/5".
                    if ("ar".equalsIgnoreCase(mActivity.getResources().getConfiguration().locale.getLanguage())) {
                        String updateUiText = prompt + " " + mCount2convert + "/" + values[0];
                        mProgressDlg.setMessage(updateUiText);
                    } else {
                        String updateUiText = prompt + " " + values[0] + "/" + mCount2convert;
                        mProgressDlg.setMessage(updateUiText);
                    }
                });
            }
        }
    }
}
