/*
 * Static helpers for mail attachments: they map file-name extensions to icon resources, build
 * thumbnail URIs and view, share and forward intents, decode down-sampled bitmaps, read EXIF
 * orientation, save attachments into the public Downloads/email folder and format byte counts for
 * display. Saving runs on a new thread and takes one of two paths. If external storage is
 * sandboxed, it inserts a media-store row and copies the stream into it; otherwise it copies
 * straight to a file and then runs a media scan. On success both paths write a new UI state into
 * the attachment row under ATTACHMENT_URI and show a toast. Sharing and forwarding first copy
 * provider-backed attachments into an external cache, then turn the file URI into a content URI.
 */
package com.huawei.mail.utils;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.baseutils.LogUtils;
import com.android.email.Preferences;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.ex.photo.util.Exif;
import com.android.mail.browse.AttachmentActionHandler;
import com.android.mail.compose.ComposeActivity;
import com.android.mail.providers.Account;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.utils.MimeType;
import com.android.mail.utils.Utils;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.LabelUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.IOUtils;

/**
 * Holds only static members and static shared state: the icon lookup table, the bitmap lock and
 * the fixed URIs.
 */
public class AttachmentHelper {
    public static final String[] UNACCEPTABLE_ATTACHMENT_VIEW_TYPES = new String[0];
    /**
     * Base of the thumbnail URIs that getAttachmentThumbnailUri builds by appending path segments.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.android.email.attachmentprovider");
    /**
     * Monitor that getAttachmentBitmap holds for a whole decode, so that only one full-size decode
     * through that method runs at a time.
     */
    private static final Object LOCK = new Object();

    /**
     * Attachment rows are updated by appending the numeric attachment id to this URI. An id that
     * cannot be parsed becomes -1, which still produces a URI.
     */
    private static final Uri ATTACHMENT_URI = Uri.parse("content://com.android.email.provider/attachment");

    /**
     * A single wildcard entry, so every MIME type counts as viewable. The getter hands out a copy
     * of this array.
     */
    private static final String[] ACCEPTABLE_ATTACHMENT_VIEW_TYPES = {
        "*/*",
    };

    /**
     * File extensions, in lower case and without the dot, that callers receive through
     * getUnacceptableAttachmentExtensions.
     */
    private static final String[] UNACCEPTABLE_ATTACHMENT_EXTENSIONS = {
        "ade",
        "adp",
        "bat",
        "chm",
        "cmd",
        "com",
        "cpl",
        "dll",
        "exe",
        "hta",
        "ins",
        "isp",
        "jse",
        "lib",
        "mde",
        "msc",
        "msp",
        "mst",
        "pif",
        "scr",
        "sct",
        "shb",
        "sys",
        "vb",
        "vbe",
        "vbs",
        "vxd",
        "wsc",
        "wsf",
        "wsh"
    };

    /**
     * Content types that createViewAttachmentIntent compares with exact, case-sensitive equality
     * before it adds the display_name extra.
     */
    private static String[] calendarType = {
            "text/calendar",
            "text/x-calendar",
            "text/x-vcalendar"
    };

    /**
     * Each key is an array of lower-case extensions and each value is a drawable id. The keys are
     * plain arrays with identity hashing, so the map is only ever walked and never looked up by
     * key. No extension appears under two keys, so walk order does not change the result.
     */
    private static HashMap<String[], Integer> attachmentMap;

    static {
        // Runs once when the class is initialised and fills the table used by getMapId. An
        // extension that is added here must not also appear under another key, or the icon would
        // depend on HashMap order.
        if (attachmentMap == null) {
            attachmentMap = new HashMap<>();
            String[] doc = {"doc", "docx", "dot", "dotx"};
            String[] xls = {"xls", "xlsx", "xlsb", "xlsm"};
            String[] ppt = {"pptx", "pptm", "ppt", "potx", "potm", "pot"};
            String[] rar = {"gz", "tgz", "bz2",};
            String[] music = {"aac", "ac3", "ogg", "flac", "mp2", "midi", "mka", "cda", "voc", "aif", "svx", "vqf", "ra",
                "mid", "mpga", "amr"};
            String[] video = {"avi", "rmvb", "rm", "asf", "mpg", "mpeg", "mpe", "wmv", "mp4", "mkv", "vob", "3gp",
                "mov", "ts", "webm", "3g2", "m4v", "rv", "flv"};
            String[] txt = {"txt"};
            String[] pdf = {"pdf"};
            String[] apk = {"apk"};
            String[] html = {"html", "htm"};
            String[] log = {"log"};
            String[] chm = {"chm"};
            String[] pic = {"jpg", "jpeg", "gif", "png", "bmp", "webp", "heic", "heif"};
            String[] xml = {"xml"};
            String[] vcf = {"vcf"};
            String[] disc = {"rar"};
            String[] sevenzip = {"7z"};
            String[] zip = {"zip"};
            String[] ape = {"ape"};
            String[] m4a = {"m4a"};
            String[] mp3 = {"mp3"};
            String[] wav = {"wav"};
            String[] wma = {"wma"};
            String[] vcs_ics = {"vcs", "ics"};

            attachmentMap.put(doc, R.drawable.ic_attach_word);
            attachmentMap.put(xls, R.drawable.ic_attach_xls);
            attachmentMap.put(ppt, R.drawable.ic_attach_ppt);
            attachmentMap.put(rar, R.drawable.ic_attach_rar);
            attachmentMap.put(music, R.drawable.ic_attach_music);
            attachmentMap.put(video, R.drawable.ic_attach_video);
            attachmentMap.put(txt, R.drawable.ic_attach_txt);
            attachmentMap.put(pdf, R.drawable.ic_attach_pdf);
            attachmentMap.put(apk, R.drawable.ic_attach_app);
            attachmentMap.put(html, R.drawable.ic_attach_html);
            attachmentMap.put(log, R.drawable.ic_attach_log);
            attachmentMap.put(chm, R.drawable.ic_attach_chm);
            attachmentMap.put(pic, R.drawable.ic_attach_pic);
            attachmentMap.put(xml, R.drawable.ic_attach_xml);
            attachmentMap.put(vcf, R.drawable.ic_email_file_vcard);
            attachmentMap.put(disc, R.drawable.ic_attach_rar_rar);
            attachmentMap.put(sevenzip, R.drawable.ic_attach_rar_7z);
            attachmentMap.put(zip, R.drawable.ic_attach_rar_zip);
            attachmentMap.put(ape, R.drawable.ic_attach_music_ape);
            attachmentMap.put(m4a, R.drawable.ic_attach_music_m4a);
            attachmentMap.put(mp3, R.drawable.ic_attach_music_mp3);
            attachmentMap.put(wav, R.drawable.ic_attach_music_wav);
            attachmentMap.put(wma, R.drawable.ic_attach_music_wma);
            attachmentMap.put(vcs_ics, R.drawable.ic_attach_vcs_ics);
        }
    }

    /**
     * Returns a clone, so a caller that changes the array cannot change the shared constant.
     */
    public static String[] getAcceptableAttachementViewTypes() {
        return ACCEPTABLE_ATTACHMENT_VIEW_TYPES.clone();
    }

    public static String[] getUnacceptableAttachmentExtensions() {
        return UNACCEPTABLE_ATTACHMENT_EXTENSIONS.clone();
    }

    /**
     * Resolves an icon by the last extension of the name, ignoring case. For example, "Report.PDF"
     * gives "pdf" and the pdf icon, while "notes", "" or null give the default icon.
     */
    public static int getMapId(String fileName) {
        // The extension has already been lower-cased with Locale.US, so a name such as "FILE.DOC"
        // still matches the key "doc".
        String attachmentType = getAttachmentType(fileName);

        if (TextUtils.isEmpty(attachmentType)) {
            return R.drawable.ic_attach_default;
        } else {
            boolean isResId = false;
            int iconId = R.drawable.ic_attach_default;
            // Linear scan over every key array. The table is small, and array keys cannot be found
            // with get().
            Iterator iter = attachmentMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String[] key = (String[]) entry.getKey();
                for (String fileType : key) {
                    if (attachmentType.equalsIgnoreCase(fileType)) {
                        iconId = (Integer) entry.getValue();
                        isResId = true;
                        break;
                    }
                }
                // Stops at the first key array that matched. The fallback below is reached only
                // when nothing matched, and it returns the default icon.
                if (isResId) {
                    return iconId;
                }
            }
            return iconId;
        }
    }

    /**
     * Returns the text after the last dot, lower-cased, or "" when the name is empty or has no
     * dot. A trailing dot, as in "a.", also gives "", which getMapId turns into the default icon.
     */
    private static String getAttachmentType(String name) {
        String type = "";
        if (TextUtils.isEmpty(name)) {
            LogUtils.debug("AttachmentHelper", "getAttachmentType->can not get getAttachmentType");
            return type;
        }

        int idx = name.lastIndexOf(".");
        if (idx >= 0) {
            type = name.substring(idx + 1, name.length()).toLowerCase(Locale.US);
        } else {
            LogUtils.debug("AttachmentHelper", "getAttachmentType->can not get getAttachmentType");
        }
        return type;
    }

    /**
     * Example: account 3, attachment 42, 100 by 80 gives CONTENT_URI followed by
     * /3/42/THUMBNAIL/100/80. The segments are appended in that fixed order.
     */
    public static Uri getAttachmentThumbnailUri(long accountId, long attachmentId,
            int width, int height) {
        return CONTENT_URI.buildUpon()
                .appendPath(Long.toString(accountId))
                .appendPath(Long.toString(attachmentId))
                .appendPath("THUMBNAIL")
                .appendPath(Integer.toString(width))
                .appendPath(Integer.toString(height))
                .build();
    }

    /**
     * Reads outWidth and outHeight, which a bounds-only decode has already filled in. Returns 1
     * (no down-sampling) when the image already fits. If the bounds decode failed and left the
     * sizes at -1, the first test is also false, so the result is 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        int inSampleSize = 1;

        final int height = options.outHeight;
        final int width = options.outWidth;
        // Down-sampling is considered only when at least one dimension is larger than the
        // requested size.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = Math.min(heightRatio, widthRatio);

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory. So we should estimate
            // the inSampleSize from the total of pixels and the maximum allowed
            // pixels to make sure we will never run out of memory.

            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down
            // further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // The ratio is raised until the pixel count is at most twice the requested area.
            // Example: an 8000x1000 panorama with a 400x400 request starts at min(round(2.5)=3,
            // 20)=3. The cap is 320000: 8000000/9 and 8000000/16 are still too large, and
            // 8000000/25 = 320000 ends the loop at 5.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        // For a 4000x3000 image with a 300x400 request, both ratios are 10, and 12000000/100 =
        // 120000 is already under the 240000 cap, so 10 is returned.
        return inSampleSize;
    }

    /**
     * Opens a fresh stream through the ContentResolver. It returns null if an argument is null or
     * if opening throws an IOException, so callers must check for null and must close any stream
     * they get.
     */
    public static InputStream getAttachmentStream(Context context, String uri) {
        InputStream inputStream = null;
        if ((context == null) || (uri == null)) {
            LogUtils.warn("AttachmentHelper", "getAttachmentStream return, context or attachmentUri is null.");
            return null;
        }
        try {
            Uri attachmentUri = Uri.parse(uri);
            inputStream = context.getContentResolver().openInputStream(attachmentUri);
        } catch (IOException e) {
            LogUtils.warn("AttachmentHelper", "getAttachmentStream->", e);
        }
        return inputStream;
    }

    /**
     * Fills options in place with an inSampleSize from a bounds-only decode of its own stream. On
     * any failure the options keep their defaults, and the later decode then runs without
     * down-sampling.
     */
    private static void getAppropriateOptions(BitmapFactory.Options options,
            Context context, String attachmentUri, int targetHight, int targetWeight) {
        InputStream inputStream = null;
        try {
            inputStream = getAttachmentStream(context, attachmentUri);
            if (inputStream != null) {
                // Bounds-only mode makes decodeStream fill outWidth and outHeight without
                // allocating pixels. The flag is reset afterwards, so the same options object can
                // then drive a real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                options.inSampleSize = calculateInSampleSize(options, targetHight, targetWeight);
                options.inJustDecodeBounds = false;
            }
        } catch (Exception e) {
            LogUtils.warn("AttachmentHelper", "getAppropriateOptions->", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtils.warn("AttachmentHelper", "getAppropriateOptions->close InputStream.", e);
                }
            }
        }
    }

    /**
     * Decodes the attachment in two passes over two separately opened streams. The bounds pass
     * consumes its own stream, so the pixel pass needs a new one. Returns null if the URI cannot
     * be opened or decoding fails.
     */
    public static Bitmap getAppropriateBitmap(Context context, String attachmentUri, int targetHight,
            int targetWeight) {
        Bitmap bitmap = null;
        BitmapFactory.Options options;
        InputStream inputStream = null;
        try {
            options = new BitmapFactory.Options();
            // Must run before the second stream is opened, because the decode below depends on the
            // inSampleSize it sets.
            getAppropriateOptions(options, context, attachmentUri, targetHight, targetWeight);
            inputStream = getAttachmentStream(context, attachmentUri);
            if (inputStream != null) {
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            }
        } catch (Exception e) {
            LogUtils.warn("AttachmentHelper", "getAppropriateBitmap->", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtils.warn("AttachmentHelper", "getAppropriateBitmap->close inputStream.", e);
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns the EXIF orientation read from the stream, or 0 when either argument is null or
     * reading fails. Because Throwable is caught, even errors such as OutOfMemoryError end in 0
     * rather than propagating.
     */
    public static int getOrientation(final Uri thumbnail, final ContentResolver contentResolver) {
        if (thumbnail != null && contentResolver != null) {
            int orientation = 0;
            InputStream in = null;

            try {
                in = contentResolver.openInputStream(thumbnail);
                orientation = Exif.getOrientation(in, -1L);
            } catch (Throwable t) {

                LogUtils.error("AttachmentHelper", "Unable to get orientation of thumbnail %s: %s %s", thumbnail, t.getClass(), t.getMessage());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        LogUtils.error("AttachmentHelper", e, "getOrientation->error attemtping to close input stream");
                    }
                }
            }

            // Holds 0 if the read threw before any assignment.
            return orientation;
        } else {
            return 0;
        }
    }

    /**
     * Builds an ACTION_VIEW intent whose URI permission flags depend on a system property and on
     * what this process may grant. It grants those permissions to every activity that can resolve
     * the intent, then adds the name extras the viewers read. A null name is sent as "".
     */
    public static Intent createViewAttachmentIntent(Uri attachmentUri,
            String contentType, String attachmentName) {
        boolean isPadColoration = SystemPropertiesEx.getBoolean("ro.config.coordinateforpad", false);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // In this mode only the persistable flag and read access are requested, never write
        // access.
        if (isPadColoration) {
            intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                    addFlagIfGranted(attachmentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } else {
            // addFlagIfGranted returns either the flag or 0, so OR-ing its results adds read or
            // write access only where that access can be passed on.
            intent.setFlags(0x13000000 |
                    addFlagIfGranted(attachmentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION) |
                    addFlagIfGranted(attachmentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }

        // Data and type must be set before the query below, because activities are matched on
        // them.
        Utils.setIntentDataAndTypeAndNormalize(intent, attachmentUri, contentType);
        List<ResolveInfo> resInfoList = HwUtils.getAppContext()
                .getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Each matching package is granted the same read/write mask that was put on the intent. A
        // SecurityException for one package is logged, and the loop continues with the rest.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            try {
                HwUtils.getAppContext().grantUriPermission(packageName, intent.getData(),
                    (addFlagIfGranted(attachmentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION) |
                            addFlagIfGranted(attachmentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)));
            } catch (SecurityException e) {
                LogUtils.error("AttachmentHelper", "createViewAttachmentIntent->grantUriPermission security exception");
            }
        }

        // One extra package gets read access, but only when it is installed and enabled.
        if (HwUtils.isPackageEnabled("com.huawei.android.internal.app")) {
            HwUtils.getAppContext().grantUriPermission("com.huawei.android.internal.app", attachmentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The image extra is added only for content types that AttachmentUtilities.isPics accepts.
        if (AttachmentUtilities.isPics(contentType)) {
            intent.putExtra("view-as-uri-image", true);
        }
        if (attachmentName == null) {
            attachmentName = "";
        }

        // display_name is added only when the content type exactly equals one of the calendar
        // types. The title extra below is always added.
        for (String calendar : calendarType) {
            if (!TextUtils.isEmpty(calendar) && calendar.equals(contentType)) {
                intent.putExtra("display_name", attachmentName);
                break;
            }
        }

        intent.putExtra("android.intent.extra.TITLE", attachmentName);
        intent.putExtra("SingleItemOnly", true);
        return intent;
    }

    /**
     * Copies the attachment into the external cache only when no copy exists there yet, so
     * repeated shares reuse the earlier copy. It then builds the storage file URI and converts it
     * into a content URI.
     */
    private static Uri getCacheUriMayCopyAttachment(Context context, Attachment attachment) {
        if (!HwUtils.isAttExistsInStorage(
            HwUtils.getAttPathInExternalCache(attachment.contentUri, attachment.getName()))) {
            String attExtensionName = HwUtils.getAttExtensionName(attachment.getName());
            HwUtils.copyAttachmentFileToStorage(context,
                attachment.contentUri,
                attachment.getName(),
                attExtensionName);
        }
        return HwUtils.convertFileUriToContentUri(context,
            getAttachmentUri(context, attachment.contentUri, attachment.getName(),
                    HwUtils.getAttExtensionName(attachment.getName()), attachment.getContentType()));
    }

    /**
     * Returns empty for a null context, a null attachment or a null content URI. Otherwise it
     * wraps an ACTION_SEND intent in a chooser titled "share".
     */
    public static Optional<Intent> createShareAttachmentIntent(Context context, Attachment attachment) {
        if (context == null || attachment == null || attachment.contentUri == null) {
            LogUtils.wtf("AttachmentHelper",
                "createShareAttachmentIntent(%s, %s): Bad input", context, attachment);
            return Optional.empty();
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        try {
            intent.setType(attachment.getContentType());
            intent.putExtra(Intent.EXTRA_STREAM, attachment.contentUri.toString().startsWith(
                "file:///") ? HwUtils.convertFileUriToContentUri(context, attachment.contentUri) :
                getCacheUriMayCopyAttachment(context, attachment));
            intent.putExtra("shareAttachmentFromEmail", true);
            // Reports a usage event with the extension, content type and chat-mode preference. The
            // operation code here differs from the one used when forwarding.
            EmailBigDataReport.reportData(1070,
                "{OPERATING:%d,EXTENSION:%s,TYPE:%s,IS_CHAT_MODE:%b}", 5,
                attachment.getAttachmentExtension(), attachment.getContentType(),
                Preferences.getPreferences(HwUtils.getAppContext()).isChatMode());
            return Optional.of(Intent.createChooser(intent, "share"));
        } catch (ActivityNotFoundException e) {
            LogUtils.error("AttachmentHelper", "Error while create share attachment intent.");
            return Optional.empty();
        }
    }

    /**
     * Resolves the stream URI the same way as the share intent, including the possible copy into
     * the cache, but without building an intent. Returns empty on the same bad inputs.
     */
    public static Optional<Uri> getAttachmentUri(Context context, Attachment attachment) {
        if (context == null || attachment == null || attachment.contentUri == null) {
            LogUtils.wtf("AttachmentHelper",
                "createShareAttachmentIntent(%s, %s): Bad input", context, attachment);
            return Optional.empty();
        }
        return Optional.of(attachment.contentUri.toString().startsWith(
            "file:///") ? HwUtils.convertFileUriToContentUri(context, attachment.contentUri) :
            getCacheUriMayCopyAttachment(context, attachment));
    }

    /**
     * Builds an ACTION_SEND intent aimed straight at ComposeActivity, with no chooser, and carries
     * the account id so the compose screen can select the sending account.
     */
    public static Optional<Intent> createForwardOneAttachmentToEmail(Context context, Attachment att, long accountId) {
        if (context == null || att == null) {
            LogUtils.wtf("AttachmentHelper",
                    "createForwardOneAttachmentToEmail(%s, %s): Bad input", context, att);
            return Optional.empty();
        }
        final Intent intent = new Intent(context, ComposeActivity.class);
        try {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra("fromemail", true);
            Uri uri = att.contentUri;
            // URIs from the mail provider are first copied into the external cache. Any other URI
            // is passed on unchanged.
            intent.putExtra(Intent.EXTRA_STREAM, att.contentUri.toString().contains(
                    "com.android.email.provider") ? getCacheUriMayCopyAttachment(context, att) : uri);
            intent.putExtra("shareAttachmentFromEmail", true);
            intent.putExtra("account_id", accountId);
            EmailBigDataReport.reportData(1070,
                    "{OPERATING:%d,EXTENSION:%s,TYPE:%s,IS_CHAT_MODE:%b}", 6,
                    att.getAttachmentExtension(), att.getContentType(),
                    Preferences.getPreferences(HwUtils.getAppContext()).isChatMode());
            return Optional.of(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.error("AttachmentHelper", "Error while create intent of send file to email with attachment");
            return Optional.empty();
        }
    }

    /**
     * Produces the localized saved message around the path /Download/email/<fileName>. Returns ""
     * when context is null.
     */
    private static String getSavedToastContent(Context context, String fileName) {
        if (context == null) {
            LogUtils.error("AttachmentHelper", "getSavedToastContent -> context is null.");
            return "";
        }
        String emailFolderPath = File.separator
                + Environment.DIRECTORY_DOWNLOADS
                + File.separator
                + "email"
                + File.separator
                + fileName;
        return String.format(Locale.ENGLISH,
                context.getString(R.string.attachment_saved_toast),
                emailFolderPath);
    }

    /**
     * Returns the flag itself or 0, so results can be OR-ed together. A null URI gives 0. A URI
     * with the email content prefix always gets the flag. Any other URI gets it only when this
     * process already holds that permission.
     */
    private static int addFlagIfGranted(Uri uri, int flag) {
        if (null == uri) {
            return 0;
        } else if (isAttFromEmailSelf(uri.toString())) {
            return flag;
        } else if (checkUriPermissionGranted(uri, flag)) {
            return flag;
        } else {
            return 0;
        }
    }

    /**
     * Asks whether this process's own pid and uid hold the given permission on the URI. A null URI
     * counts as not granted.
     */
    public static boolean checkUriPermissionGranted(Uri uri, int flag) {
        if (null == uri) {
            return false;
        } else if (PackageManager.PERMISSION_GRANTED ==
                HwUtils.getAppContext().checkUriPermission(uri, Process.myPid(), Process.myUid(), flag)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Plain substring test. It matches both CONTENT_URI and ATTACHMENT_URI, since both start with
     * this prefix.
     */
    private static boolean isAttFromEmailSelf(String uri) {
        return uri.contains("content://com.android.email");
    }

    /**
     * Unlike getAttachmentType, this returns null rather than "". It also rejects a leading dot,
     * so ".profile" gives null, and a trailing dot, so "a." gives null. "Photo.JPG" gives "jpg".
     */
    public static String getFilenameExtension(String filename) {
        if (!TextUtils.isEmpty(filename)) {
            int lastDot = filename.lastIndexOf('.');
            if ((lastDot > 0) && (lastDot < (filename.length() - 1))) {
                return filename.substring(lastDot + 1).toLowerCase(Locale.US);
            }
        }
        return null;
    }

    /**
     * Wraps getAppropriateBitmap and also catches OutOfMemoryError, so a failed decode yields null
     * instead of an exception. A null URI string returns null at once.
     */
    private static Bitmap getAttachmentIconByUri(Context context, String attachmentUri,
            int targetWeight, int targetHight) {
        Bitmap bitmap = null;
        if (attachmentUri == null) {
            return null;
        }
        try {
            bitmap = getAppropriateBitmap(context, attachmentUri, targetWeight, targetHight);
        } catch (Exception e) {
            LogUtils.warn("AttachmentHelper", "getAttachmentIconByUri->get icon fail.", e);
        } catch (OutOfMemoryError err) {
            LogUtils.warn("AttachmentHelper", "getAttachmentIconByUri->get icon fail.", err);
        }
        return bitmap;
    }

    /**
     * Tries a full-size decode of attachmentUri first and falls back to the down-sampled decode of
     * attachmentUriText. The whole attempt, fallback included, runs while holding LOCK.
     */
    public static Bitmap getAttachmentBitmap(Context context, Uri attachmentUri,
            String attachmentUriText, int targetWeight, int targetHight) {
        Bitmap bitmap = null;
        synchronized (LOCK) {
            InputStream inputStream = null;
            try {
                if (attachmentUri != null) {
                    inputStream = context.getContentResolver().openInputStream(attachmentUri);
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
                // The fallback also runs when the URI was null or when BitmapFactory could not
                // decode the stream and returned null.
                if (bitmap == null) {
                    bitmap = getAttachmentIconByUri(context, attachmentUriText, targetWeight, targetHight);
                }
            } catch (IOException e) {
                // An IOException while opening or reading also falls back to the sampled decode.
                // The fallback opens its own streams.
                LogUtils.warn("AttachmentHelper", "getAttachmentIcon->get icon fail and try again.", e);
                bitmap = getAttachmentIconByUri(context, attachmentUriText, targetWeight, targetHight);
            } finally {
                // Closes only the stream opened here. The fallback path closes the streams it
                // opened itself.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LogUtils.warn("AttachmentHelper", "getAttachmentIcon->get icon InputStream close fail", e.toString());
                    }
                }
            }
            return bitmap;
        }
    }

    /**
     * Returns at once. The copy and the toast happen on a new background thread.
     */
    public static void performAttachmentSave(
            final Context context, final Attachment attachment) {
        // When external storage is sandboxed, the file is written through the media store;
        // otherwise it is written directly under the public Downloads directory.
        if (HwUtils.isExternalStorageSandboxed()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveAttachmentToMediaDownload(context, attachment);
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String saveInfo = saveAttachmentToDownloadPath(context, attachment);
                    HwUtils.showToast(context, saveInfo, true);
                }
            }).start();
        }
    }

    /**
     * Describes the new file by name, MIME type and Downloads/email location, then hands the copy
     * to copyAndUpdateAttachment on the external volume that HwUtils.getExternalStorageVolume
     * selects.
     */
    private static void saveAttachmentToMediaDownload(Context context, Attachment attachment) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Files.FileColumns.DISPLAY_NAME, attachment.getName());
        cv.put(MediaStore.Files.FileColumns.MIME_TYPE, attachment.getContentType());
        cv.put("primary_directory", Environment.DIRECTORY_DOWNLOADS);
        cv.put("secondary_directory", "email");
        String resultToast = copyAndUpdateAttachment(context, attachment, null,
                cv, HwUtils.getExternalStorageVolume(context));
        HwUtils.showToast(context, resultToast, true);
    }

    /**
     * Inserts a media-store row, copies the attachment bytes into it and marks the attachment row
     * as saved. Returns the toast text. The cursor argument is reused as a local variable, and it
     * is closed in finally.
     */
    private static String copyAndUpdateAttachment(Context context, Attachment attachment, Cursor cursor,
                                                  ContentValues cv, String volumeName) {
        // A null result from insert means no target exists, and the failure message is returned
        // without any copy being made.
        Uri uri = context.getContentResolver().insert(MediaStore.Files.getContentUri(volumeName), cv);
        String resultToast;
        if (uri != null) {
            try {
                // Both streams are cast to file streams before HwUtils.saveAttachment copies from
                // the attachment into the new media entry.
                HwUtils.saveAttachment(
                        (FileInputStream) context.getContentResolver().openInputStream(attachment.contentUri),
                        (FileOutputStream) context.getContentResolver().openOutputStream(uri));
                // Marks the attachment row with the saved UI state and destination, and ORs a bit
                // into the existing flags so the other flag bits are kept.
                ContentValues values = new ContentValues();
                Long attId = HwUtils.parseLong(attachment.uri.getLastPathSegment(), -1L);
                Uri attUri = ContentUris.withAppendedId(ATTACHMENT_URI, attId);
                values.put("uiState", 3);
                values.put("uiDestination", 1);
                values.put("flags", attachment.flags | 0x2000);
                LogUtils.debug("AttachmentHelper", "saveAttachmentToMediaDownload->attachment update, uri:"
                        + attUri + " ;cv.size:" + values.size());
                context.getContentResolver().update(attUri, values, null, null);
                // Reads back the display name the media store recorded for the new entry. The
                // toast falls back to the attachment's own name if no row comes back.
                cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.Images.Media.DISPLAY_NAME}, null, null, null);
                String attFileName = attachment.getName();
                if (cursor != null && cursor.moveToNext()) {
                    attFileName = cursor.getString(0);
                }
                return getSavedToastContent(context, attFileName);
            } catch (FileNotFoundException e) {
                resultToast = context.getString(R.string.message_view_status_attachment_not_saved_toast);
                LogUtils.info("AttachmentHelper", "saveAttachmentToMediaDownload FileNotFoundException " + e.toString());
                // On failure the inserted media row is deleted, so the Downloads collection is not
                // left with an empty entry.
                context.getContentResolver().delete(uri, null, null);
            } catch (IOException e) {
                // The ENOSPC text in the exception picks the out-of-space message; any other I/O
                // failure gets the generic failure message.
                if (e.toString().contains("ENOSPC")) {
                    resultToast = context.getString(R.string.message_attachment_not_saved_because_space_toast);
                } else {
                    resultToast = context.getString(R.string.message_view_status_attachment_not_saved_toast);
                }
                LogUtils.info("AttachmentHelper", "saveAttachmentToMediaDownload IOException " + e.toString());
                context.getContentResolver().delete(uri, null, null);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            resultToast = context.getString(R.string.message_view_status_attachment_not_saved_toast);
        }
        return resultToast;
    }

    /**
     * Copies the attachment into a unique file under Downloads/email, scans it and marks the
     * attachment row as saved. It returns the toast text. On failure it writes the failed UI state
     * to the row and removes the partial file.
     */
    private static String saveAttachmentToDownloadPath(Context context, Attachment attachment) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        Uri sourceUri = attachment.contentUri;
        ContentValues cv = new ContentValues();
        File outFile = null;
        String resultToast;
        try {
            File downloadDir = Environment.getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_DOWNLOADS);
            File downloadPathDir = new File(downloadDir, "/email");
            // mkdirs also returns false when the folder already exists, so this is only logged and
            // the copy still goes ahead.
            if (!downloadPathDir.mkdirs()) {
                LogUtils.debug("AttachmentHelper", "performAttachmentSave->performAttachmentSave->downloads mkdir failed");
            }
            // Asks HwUtils for a file name that does not collide in the folder, so an earlier save
            // with the same name is not overwritten.
            outFile = HwUtils.createUniqueFile(downloadPathDir, attachment.getName());
            inputStream = context.getContentResolver().openInputStream(sourceUri);
            outputStream = new FileOutputStream(outFile);
            // IOUtils.copy streams everything to the end of the input. The flush below pushes out
            // any buffered bytes before the file is scanned.
            IOUtils.copy(inputStream, outputStream);
            outputStream.flush();
            if (outFile != null) {
                // saveAttachment returns the path starting at /Download when it can find that
                // folder, for example /Download/email/a.pdf, and the toast format wraps it.
                resultToast = saveAttachment(context, attachment, cv, outFile.getCanonicalPath());
                resultToast = String.format(context.getString(R.string.attachment_saved_toast), resultToast);
                LabelUtils.setLabelS3WithSECE(context, outFile.getCanonicalPath());
            } else {
                resultToast = context.getString(R.string.message_view_status_attachment_not_saved_toast);
                LogUtils.warn("AttachmentHelper", "performAttachmentSave createUniqueFile return null");
            }
        } catch (IOException ex) {
            // attachmentSaveIoException puts the failed UI state into cv and chooses the message.
            // The update below then writes cv to the attachment row.
            resultToast = attachmentSaveIoException(context, cv, ex);
            // Removes the partly written file so that a failed save leaves nothing behind in
            // Downloads.
            if (outFile != null && !outFile.delete()) {
                LogUtils.debug("AttachmentHelper", "performAttachmentSave->delete failed file failed");
            }
            context.getContentResolver().update(ContentUris.withAppendedId(ATTACHMENT_URI,
                    HwUtils.parseLong(attachment.uri.getLastPathSegment(), -1L)), cv, null, null);
        } catch (RuntimeException ex) {
            // Any runtime failure is recorded with the same failed UI state, but always gets the
            // generic message.
            cv.put("uiState", 1);
            resultToast = context.getString(R.string.message_view_status_attachment_not_saved_toast);
            LogUtils.warn("AttachmentHelper", "performAttachmentSave->Exception ex: ", ex);
            context.getContentResolver().update(ContentUris.withAppendedId(ATTACHMENT_URI,
                    HwUtils.parseLong(attachment.uri.getLastPathSegment(), -1L)), cv, null, null);
        } finally {
            // Runs after both success and failure. Each stream is closed separately, so one
            // failing close does not skip the other.
            closeStream(inputStream, outputStream);
        }
        return resultToast;
    }

    /**
     * Has a side effect: it puts the failed UI state into the caller's cv, and the caller then
     * writes that to the attachment row.
     */
    private static String attachmentSaveIoException(Context context, ContentValues cv, IOException ex) {
        String resultToast;
        cv.put("uiState", 1);
        if (ex.toString().contains("ENOSPC")) {
            resultToast = context.getString(R.string.message_attachment_not_saved_because_space_toast);
        } else {
            resultToast = context.getString(R.string.message_view_status_attachment_not_saved_toast);
        }
        LogUtils.warn("AttachmentHelper", "performAttachmentSave->Exception ex: ", ex);
        return resultToast;
    }

    /**
     * Starts a media scan of the new file, writes the saved state, destination and updated flags
     * to the attachment row, and returns the path to show. cv may already hold values from the
     * caller, and all of them are sent in the update.
     */
    private static String saveAttachment(Context context, Attachment attachment, ContentValues cv, String curPath) {
        MediaScannerConnection.scanFile(context, new String[]{curPath}, null, null);
        // OR-ing keeps every existing flag bit and sets one more.
        int flags = attachment.flags | 0x2000;
        cv.put("uiState", 3);
        cv.put("uiDestination", 1);
        cv.put("flags", flags);
        long attId = HwUtils.parseLong(attachment.uri.getLastPathSegment(), -1L);
        Uri attUri = ContentUris.withAppendedId(ATTACHMENT_URI, attId);
        LogUtils.debug("AttachmentHelper", "performAttachmentSave->attachment update, uri:" + attUri + " ;cv.size:" + cv.size());
        context.getContentResolver().update(attUri, cv, null, null);
        // Show the path starting from the download folder when it can be found
        int index = curPath.indexOf("/Download");
        // Example: /storage/emulated/0/Download/email/a.pdf becomes /Download/email/a.pdf. A path
        // without /Download is returned whole.
        return index != -1 ? curPath.substring(index) : curPath;
    }

    private static void closeStream(InputStream inputStream, OutputStream outputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ex) {
                LogUtils.warn("AttachmentHelper", "performAttachmentSave->close in Exception ex: ", ex);
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
                LogUtils.warn("AttachmentHelper", "performAttachmentSave->close out Exception ex: ", ex);
            }
        }
    }

    /**
     * Divides by 1024 up to three times and picks the unit string to match, so bytes can become
     * KB, MB or GB. Example: 1536000 gives 1500 KB, then 1.46484375 MB, which prints as "1.46"
     * plus the unit, or "1" when whole units are asked for.
     */
    public static String formatSize(Context context, long size, boolean roundUpToWholeUnits, boolean prependLessThanSymbol) {
        // Without resources to read unit strings from, the raw byte count is returned as plain
        // digits.
        if (context == null) {
            return Long.toString(size);
        }
        float resultKb = (float) size;
        Resources res = context.getResources();
        String sizeDescription = getByteStr(res);
        if (resultKb >= 1024.0f) {
            resultKb = resultKb / 1024.0f;
            sizeDescription = getKByteStr(res);
            if (resultKb >= 1024.0f) {
                resultKb = resultKb / 1024.0f;
                sizeDescription = getMByteStr(res);
                if (resultKb >= 1024.0f) {
                    resultKb = resultKb / 1024.0f;
                    sizeDescription = getGByteStr(res);
                }
            }
        }

        // NumberFormat.getInstance uses the default locale, so the decimal separator follows the
        // device language.
        NumberFormat format = NumberFormat.getInstance();
        // Zero fraction digits rounds to the nearest whole number with NumberFormat's default
        // rounding, so 1.46 prints as 1 and 1.6 prints as 2.
        if (roundUpToWholeUnits) {
            format.setMaximumFractionDigits(0);
        } else {
            format.setMaximumFractionDigits(2);
        }
        StringBuilder sb = new StringBuilder();

        if (prependLessThanSymbol) {
            sb.append(getLessThanStr(res));
            sb.append(" ");
        }

        String readState = format.format(resultKb);
        String currentLanguage = Utils.getCurrentLanguage();

        // Swahili puts the unit first, separated by a space. Every other language puts the number
        // first, and only Javanese adds a space before the unit.
        if ("sw".equals(currentLanguage)) {
            sb.append(sizeDescription);
            sb.append(" ");
            sb.append(readState);
        } else {
            sb.append(readState);
            if ("jv".equals(currentLanguage)) {
                // a space separates the number and the unit
                sb.append(" ");
            }
            sb.append(sizeDescription);
        }
        return sb.toString();
    }

    public static String formatSize(Context context, long size) {
        return formatSize(context, size, false, false);
    }

    private static String getByteStr(Resources res) {
        return res.getString(R.string.message_view_attachment_bytes_ex);
    }

    private static String getKByteStr(Resources res) {
        return res.getString(R.string.message_view_attachment_kilobytes_ex);
    }

    private static String getMByteStr(Resources res) {
        return res.getString(R.string.message_view_attachment_megabytes_ex);
    }

    private static String getGByteStr(Resources res) {
        return res.getString(R.string.message_view_attachment_gigabytes_ex);
    }

    private static String getLessThanStr(Resources res) {
        return res.getString(R.string.message_view_attachment_size_dummy);
    }

    /**
     * Same as formatSize without the less-than prefix, except that a null context gives "" rather
     * than the raw byte count.
     */
    public static String safeFormatSize(Context context, long size, boolean roundUpToWholeUnits) {
        if (context == null) {
            LogUtils.warn("AttachmentHelper", "context is null");
            return "";
        } else {
            return formatSize(context, size, roundUpToWholeUnits, false);
        }
    }

    /**
     * Looks in the public Downloads/email folder for a file matching this name and size, using
     * HwUtils.isSameAttExistsInDownloadDir.
     */
    public static boolean isFileSaved(String fileName, int fileSize) {
        File downloadDir = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DOWNLOADS);
        File downloadPathDir = new File(downloadDir, "/email");
        return HwUtils.isSameAttExistsInDownloadDir(downloadPathDir, fileName, fileSize);
    }

    public static Uri getAttachmentUri(Context context, Uri uri, String attachmentName, String attachmentType,
            String attachmentContentType) {
        if (Optional.ofNullable(uri).isPresent()) {
            try {
                String attachmentUriOnStorage =
                        "file:///" + HwUtils.getExternalAttachmentFile(context, uri, attachmentName,
                                attachmentType);
                LogUtils.debug("AttachmentHelper", "getAttachmentUri->attachmentUriOnStorage:" + attachmentUriOnStorage);
                // The test is a substring test on the content type, so any type containing "zip"
                // or "rar" takes the archive path.
                if (!TextUtils.isEmpty(attachmentContentType)
                        && (attachmentContentType.contains("zip") || attachmentContentType
                            .contains("rar"))) {
                    attachmentUriOnStorage = HwUtils.getStandardUriForArchiveFile(attachmentUriOnStorage);
                    LogUtils.debug("AttachmentHelper", "getAttachmentUri->for zip or rar attachmentUriOnStorage:"
                            + attachmentUriOnStorage);
                }
                return Uri.parse(attachmentUriOnStorage);
            } catch (IOException ex) {
                LogUtils.warn("AttachmentHelper", "getAttachmentUri->IOException ex: ", ex);
            } catch (RuntimeException ex) {
                LogUtils.warn("AttachmentHelper", "getAttachmentUri->RuntimeException ex: ", ex);
            }
        }
        return uri;
    }

    /**
     * Does nothing, and reports nothing, when external storage is not mounted.
     */
    public static void copyAttFromCacheToStorage(Context context, Attachment attachment, String attExtensionName) {
        if (HwUtils.isExternalStorageMounted()) {
            HwUtils.copyAttachmentFileToStorage(context,
                    attachment.contentUri,
                    attachment.getName(),
                    attExtensionName);
        }
    }

    /**
     * A plain substring test for the cachedFile path. A null URI gives false.
     */
    public static boolean isComposeAttachment(Uri uri) {
        return (uri != null) && (uri.toString().contains("/attachment/cachedFile"));
    }

    /**
     * If storage is not mounted, it shows the not-saved toast and stops. Otherwise the save runs
     * only when the attachment can be saved and the handler's loadAttachmentToExternal returns
     * false.
     */
    public static void doAttachmentSave(final Context context,
            final Attachment attachment, AttachmentActionHandler actionHandler) {
        if (!HwUtils.isExternalStorageMounted()) {
            HwUtils.showToastLong(context.getApplicationContext(),
                    R.string.message_view_status_attachment_not_saved_toast);
            return;
        }
        // Because of short-circuiting, loadAttachmentToExternal is called only for attachments
        // that can be saved.
        if (attachment.canSave() && !actionHandler.loadAttachmentToExternal()) {
            performAttachmentSave(context, attachment);
        }
    }

    /**
     * Grants read access on the URI to every activity that can receive ACTION_SEND for the URI's
     * resolved type, and then to five fixed packages. Does nothing if context or uri is null.
     */
    public static void grantUriPermissionToReceiver(Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }

        // This intent is only used for the activity query and is never started. Its type comes
        // from the resolver and may be null.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType(context.getContentResolver().getType(uri));
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // The following packages are also granted access explicitly.
        context.grantUriPermission(
                "com.huawei.desktop.explorer",
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission(
                "com.huawei.desktop.systemui",
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission(
                "com.huawei.filemanager",
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission(
                "com.huawei.hidisk",
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission(
                "com.huawei.pcassistant",
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Builds the content URI used when sharing and grants read access to the receivers.
     * Installable types keep their original content URI and are never copied. Every other type is
     * copied into the external cache first, unless a copy is already there.
     */
    public static Uri getShareContentUri(final Context context, final Attachment attachment) {
        Uri attachmentUri = getAttachmentUri(context, attachment.contentUri, attachment.getName(),
                HwUtils.getAttExtensionName(attachment.getName()), attachment.getContentType());
        if (MimeType.isInstallable(attachment.getContentType())) {
            attachmentUri = attachment.contentUri;
        }
        // The copy must finish before the URI is converted and handed out, or receivers could open
        // a file that does not exist yet.
        if (!HwUtils.isAttExistsInStorage(
                HwUtils.getAttPathInExternalCache(attachment.contentUri, attachment.getName()))
                && !MimeType.isInstallable(attachment.getContentType())) {
            HwUtils.copyAttachmentFileToStorage(context,
                    attachment.contentUri,
                    attachment.getName(),
                    HwUtils.getAttExtensionName(attachment.getName()));
        }

        Uri contentUri = HwUtils.convertFileUriToContentUri(context, attachmentUri);
        grantUriPermissionToReceiver(context, contentUri);
        return contentUri;
    }

    /**
     * Example: "a/b.txt" becomes "a_b.txt". The name is used as a file name elsewhere in this
     * class, and a slash would be read as a directory. Null or empty names are returned as they
     * are.
     */
    public static String replaceSlashIfNeeded(String name) {
        if (!TextUtils.isEmpty(name) && name.contains("/")) {
            LogUtils.warn("AttachmentHelper", "attachment name with illegal character slash.");
            return name.replaceAll("/", "_");
        } else {
            return name;
        }
    }

    /**
     * A null context is ignored. Otherwise a short toast is shown.
     */
    public static void showDropDisableToast(Context context) {
        if (context != null) {
            Toast.makeText(context, context.getString(R.string.email_details_attachment_move_toast),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works out the sending account id off the main thread, then opens the compose screen with the
     * attachment on the main thread. It keeps the Context it was given until the task ends.
     */
    public static class LoadAccountIdForwardAttTask extends AsyncTask<Void, Void, Long> {
        private Context mContext;
        private Uri mAccountUri;
        private Attachment mAttachment;

        public LoadAccountIdForwardAttTask(
                Context context, Attachment attachment, Uri accountUri) {
            mContext = context;
            mAttachment = attachment;
            mAccountUri = accountUri;
        }

        @Override
        protected Long doInBackground(final Void... params) {
            // This id, taken from the account URI, is the result unless the account is a combined
            // one.
            long accountId = HwUtils.getIdFromUiAccount(mAccountUri);
            final Optional<Account> optionalAccount = MailAppProvider.getAccountFromAccountUri(mAccountUri);
            // For a combined account the id is replaced by the account key on the attachment row.
            // The row is found by the second path segment of the content URI, so that URI must
            // have at least two segments. If the row is missing, the first id is kept.
            if (optionalAccount.isPresent() && optionalAccount.get().isCombinedAccount()) {
                EmailContent.Attachment emailAttachment = EmailContent.Attachment.restoreAttachmentWithId(mContext,
                        HwUtils.parseLong(mAttachment.contentUri.getPathSegments().get(1), -1L));
                if (emailAttachment != null) {
                    accountId = emailAttachment.mAccountKey;
                }
            }
            return accountId;
        }

        /**
         * Runs on the main thread. If the intent cannot be built, nothing is started.
         */
        @Override
        protected void onPostExecute(Long accountId) {
            Optional<Intent> sendIntent = AttachmentHelper.createForwardOneAttachmentToEmail(mContext, mAttachment,
                    accountId);
            if (sendIntent.isPresent()) {
                Utils.safeStartActivity(mContext, sendIntent.get());
            }
        }
    }
}
