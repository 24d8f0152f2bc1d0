/*
 * Turns touches and long-presses on a message WebView into actions. onTouch records the last touch
 * point so that a later image long-press can place a 1x1 anchor view there in the WebView's
 * FrameLayout parent and show a save/copy popup menu; links, phone numbers and valid email
 * addresses open helper dialogs instead. A menu choice first checks a storage permission and, if
 * it is missing, asks the host through MessageWebViewListenerCallback, which resumes the action
 * through onRequestPermissionsGranted. Saving picks a source by the image URL's prefix (data,
 * http, content), decodes a Bitmap and writes it into MediaStore under a timestamped name, while
 * copying passes content, file or http sources to clipboard helpers. The hit-test result kept when
 * the menu is shown is the state shared between the long-press and the later save or copy;
 * onDismiss clears it.
 */
package com.huawei.mail.ui;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.utils.PermissionUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.utils.AttachmentHelper;
import com.huawei.mail.utils.ClipboardAttachmentUtils;
import com.huawei.mail.utils.CommonHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;

public class MessageWebViewListener implements View.OnTouchListener, View.OnLongClickListener,
        PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {

    private static final String LOG_TAG = "MessageWebViewLongClickListener";

    /**
     * Timeouts in milliseconds for the image download in dealWithHttpUrl.
     */
    private static final int CONNECT_TIME_OUT = 5000;

    private static final int READ_TIME_OUT = 30000;

    private static final int RESPONSE_OK = 200;

    private static final String BASE64 = "base64";

    private static final String DATA = "data";

    private static final String HTTP = "http";

    private static final String CONTENT = "content://";

    /**
     * The http URL is wrapped between this and IMG_IRR into an img tag before it goes to the
     * clipboard helper.
     */
    private static final String CID_IMG = "<img src = '";

    private static final String IMG_IRR = "'/>";

    private static final String FILE = "file://";

    /**
     * Content URIs are saved only when they contain this prefix; others are rejected in
     * dealWithContentUrl.
     */
    private static final String EMAIL_NAME = "content://com.android.email";

    /**
     * Request codes handed to the host and matched again in onRequestPermissionsGranted to resume
     * the matching action.
     */
    private static final int COPY_PERMISSION_REQUEST_CODE = 213;

    private static final int SAVE_PERMISSION_REQUEST_CODE = 209;

    private static final String PERMISSION_READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";

    private static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Both actions request the same two permissions, although onMenuItemClick checks only write
     * access for save and only read access for copy.
     */
    private static final String[] COPY_PERMISSIONS = new String[]{PERMISSION_READ_EXTERNAL_STORAGE,
            PERMISSION_WRITE_EXTERNAL_STORAGE};

    private static final String[] SAVE_PERMISSIONS = new String[]{PERMISSION_READ_EXTERNAL_STORAGE,
            PERMISSION_WRITE_EXTERNAL_STORAGE};

    /**
     * A single 1x1 view, reused across long-presses and re-added to the WebView's parent at each
     * touch point, used as the popup menu's anchor.
     */
    private View mAnchor;

    private Context mContext;

    /**
     * Last touch coordinates relative to the touched view, written by onTouch and read by
     * addAnchor.
     */
    private int mPositionX;

    private int mPositionY;

    /**
     * Created lazily on the first image long-press, so the menu resource chosen for that first
     * WebView is kept for all later presses.
     */
    private PopupMenu mPopupMenu;

    /**
     * Hit result of the image whose menu is showing; save and copy read its extra, and null means
     * there is no pending image.
     */
    private WebView.HitTestResult mCurrentResult;

    private MessageWebViewListenerCallback mCallback;

    private CopyImageOfAttachmentCallback mCopyImageOfAttachmentCallback;

    public MessageWebViewListener(Context context, MessageWebViewListenerCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Only records the touch position and returns false, so the event still reaches the WebView
     * and its long-press handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        mPositionX = (int) motionEvent.getX();
        mPositionY = (int) motionEvent.getY();
        return false;
    }

    /**
     * Returns true only when the press was consumed by a menu or dialog; non-WebView targets,
     * missing hit results, signature elements and non-image hits in an EditableWebView all return
     * false.
     */
    @Override
    public boolean onLongClick(View view) {
        if (!(view instanceof WebView)) {
            LogUtils.error(LOG_TAG, "illegal target view!");
            return false;
        }

        // Cleared first so a failed press cannot leave an earlier image as the target of save or
        // copy.
        mCurrentResult = null;
        WebView webView = (WebView) view;
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result == null) {
            LogUtils.warn(LOG_TAG, "result null!");
            return false;
        }
        String extra = result.getExtra();
        // Hits whose extra carries this account signature marker are left to the WebView's default
        // handling.
        if (extra != null && extra.contains("com_android_email_Account_signature_")) {
            return false;
        }
        int type = result.getType();
        if (view instanceof EditableWebView && type != WebView.HitTestResult.IMAGE_TYPE && type != WebView
                .HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            LogUtils.info(LOG_TAG, "onLongClick EditableWebView Only respond to these two types");
            return false;
        }

        return handleLongClickType(webView, result, extra, type);
    }

    /**
     * Images get the popup menu, anchors and phone numbers a CommonHelper dialog, and email hits a
     * contact dialog only when Address accepts the text; any other type returns false.
     */
    private boolean handleLongClickType(WebView webView, WebView.HitTestResult result, String extra, int type) {
        LogUtils.info(LOG_TAG, "onLongClick type = %s", type);
        if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            // After this call mAnchor is null only if no anchor has ever been created, for example
            // when the parent is not a FrameLayout.
            addAnchor(webView);

            if (mAnchor == null) {
                LogUtils.warn(LOG_TAG, "addAnchor failed!");
                return false;
            }

            if (mPopupMenu == null) {
                mPopupMenu = new PopupMenu(mContext, mAnchor);
                MenuInflater menuInflater = mPopupMenu.getMenuInflater();
                if (webView instanceof EditableWebView) {
                    menuInflater.inflate(R.menu.conversation_edit_webview_menu, mPopupMenu.getMenu());
                } else {
                    menuInflater.inflate(R.menu.conversation_webview_menu, mPopupMenu.getMenu());
                }
                mPopupMenu.setOnMenuItemClickListener(this);
            }
            mPopupMenu.show();
            // Stored after show() so the menu actions work on the image that was just pressed.
            mCurrentResult = result;

            return true;
        } else if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            CommonHelper.createCommonDialog(mContext, webView, extra, 4);
            return true;
        } else if (type == WebView.HitTestResult.PHONE_TYPE) {
            CommonHelper.createCommonDialog(mContext, webView, extra, 3);
            return true;
        } else if (type == WebView.HitTestResult.EMAIL_TYPE && Address.isValidAddress(extra)) {
            CommonHelper.createContactDialog(mContext, webView, extra, null, null, true, 2);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Places the anchor at the touch point by offsetting the WebView's own margins. Example in
     * LTR: marginStart 16 and touch x 100 give 116. In RTL the start edge is on the right, so with
     * a measured width of 1080 it becomes 16 + 1080 - 100 = 996; topMargin is always the WebView's
     * topMargin plus the touch y.
     */
    private void addAnchor(WebView webView) {
        ViewParent parent = webView.getParent();
        if (!(parent instanceof FrameLayout)) {
            LogUtils.error(LOG_TAG, "addAnchor parent illegal!");
            return;
        }
        FrameLayout parentView = (FrameLayout) parent;
        // The anchor must be removed before it is added again, because adding a view that already
        // has a parent throws.
        if (mAnchor != null) {
            parentView.removeView(mAnchor);
            LogUtils.info(LOG_TAG, "remove Anchor");
        }

        ViewGroup.LayoutParams targetLP = webView.getLayoutParams();
        if (!(targetLP instanceof FrameLayout.LayoutParams)) {
            LogUtils.warn(LOG_TAG, "addAnchor illegal!");
            return;
        }
        FrameLayout.LayoutParams targetFLP = (FrameLayout.LayoutParams) targetLP;
        FrameLayout.LayoutParams popupFLP = new FrameLayout.LayoutParams(1, 1);
        popupFLP.topMargin = targetFLP.topMargin + mPositionY;
        boolean isUsingRtlLanguage = CommonHelper.isDeviceUsingRtlLanguage(mContext);
        int marginStart = targetFLP.getMarginStart();
        if (isUsingRtlLanguage) {
            int measuredWidth = webView.getMeasuredWidth();
            marginStart += measuredWidth - mPositionX;
        } else {
            marginStart += mPositionX;
        }
        popupFLP.setMarginStart(marginStart);
        LogUtils.info(LOG_TAG, "addAnchor %s %s ", popupFLP.topMargin, popupFLP.getMarginStart());
        if (mAnchor == null) {
            mAnchor = new View(mContext);
        }
        parentView.addView(mAnchor, popupFLP);
    }

    /**
     * Save needs write permission and copy needs read permission; without it the host is asked and
     * nothing runs until onRequestPermissionsGranted. Returns true for every item.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.save_image) {
            if (PermissionUtils.permissionGranted(PERMISSION_WRITE_EXTERNAL_STORAGE, mContext)) {
                onSavePictureClicked();
            } else {
                mCallback.requestPermissions(SAVE_PERMISSIONS, SAVE_PERMISSION_REQUEST_CODE);
            }
        } else if (itemId == R.id.copy_image) {
            if (PermissionUtils.permissionGranted(PERMISSION_READ_EXTERNAL_STORAGE, mContext)) {
                onCopyPictureClicked();
            } else {
                mCallback.requestPermissions(COPY_PERMISSIONS, COPY_PERMISSION_REQUEST_CODE);
            }
        }
        return true;
    }

    /**
     * Called by the host once permissions are granted; codes other than the two above are ignored.
     */
    public void onRequestPermissionsGranted(int requestCode) {
        if (requestCode == SAVE_PERMISSION_REQUEST_CODE) {
            onSavePictureClicked();
        } else if (requestCode == COPY_PERMISSION_REQUEST_CODE) {
            onCopyPictureClicked();
        }
    }

    /**
     * Runs on a new thread because saving may download and decode the image; mCurrentResult is
     * read once into a local so a later dismiss cannot clear it in the middle of the work.
     */
    private void onSavePictureClicked() {
        Thread thread = new Thread(() -> {
            WebView.HitTestResult result = mCurrentResult;
            if (result == null) {
                LogUtils.warn(LOG_TAG, "onMenuItemClick current result is illegal.");
                return;
            }

            String extra = result.getExtra();
            if (savePicture(extra)) {
                HwUtils.showToastShort(mContext, R.string.saved_to_gallery);
            } else {
                HwUtils.showToastShort(mContext, R.string.failed_to_save_image);
            }
        }, "save_image");
        thread.start();
    }

    /**
     * Runs on the calling thread, unlike saving.
     */
    private void onCopyPictureClicked() {
        if (mCurrentResult == null) {
            LogUtils.warn(LOG_TAG, "onMenuItemClick current result is illegal.");
            return;
        }

        String extra = mCurrentResult.getExtra();
        if (copyPicture(extra)) {
            LogUtils.warn(LOG_TAG, "onCopyPictureClicked copy success.");
        } else {
            LogUtils.warn(LOG_TAG, "onCopyPictureClicked copy failed.");
        }
    }

    /**
     * Chooses the source by prefix: data URIs are decoded inline, http (which also matches https)
     * is downloaded, and content URIs are read from the email provider; the checks are
     * case-sensitive.
     */
    private boolean savePicture(String extra) {
        if (TextUtils.isEmpty(extra)) {
            return false;
        }
        if (extra.startsWith(DATA)) {
            return parseData(extra);
        } else if (extra.startsWith(HTTP)) {
            return dealWithHttpUrl(extra);
        } else if (extra.startsWith(CONTENT)) {
            return dealWithContentUrl(extra);
        } else {
            LogUtils.warn(LOG_TAG, "unKnow image extra :%s", extra);
            return false;
        }
    }

    /**
     * Data URIs are not handled here and, like unknown prefixes, end in false.
     */
    private boolean copyPicture(String extra) {
        if (TextUtils.isEmpty(extra)) {
            return false;
        }
        if (extra.startsWith(CONTENT)) {
            return copyFileFromContentUri(extra);
        } else if (extra.startsWith(FILE)) {
            // Attachment files are resolved to their content uri through the callback, if one is set.
            String contentUri = extra;
            // Files ending in ".attachment" can be swapped for the URI returned by the callback;
            // without a callback the file path is used as is.
            if (extra.endsWith(".attachment") && mCopyImageOfAttachmentCallback != null) {
                contentUri = mCopyImageOfAttachmentCallback.getContentUri(extra);
            }
            if (contentUri.startsWith(FILE)) {
                // Stripping the prefix leaves a plain filesystem path for FileProvider.
                return copyFile(contentUri.replace(FILE,""));
            } else if (contentUri.startsWith(CONTENT)) {
                return copyFileFromContentUri(contentUri);
            } else {
                LogUtils.info(LOG_TAG, "unKnow image extra :%s", extra);
            }
        } else if (extra.startsWith(HTTP)) {
            return copyFileFromHttp(extra);
        } else {
            LogUtils.warn(LOG_TAG, "unKnow image extra :%s", extra);
        }
        return false;
    }

    /**
     * Example: "data:image/png;base64,iVBOR..." splits on ',' into the header
     * "data:image/png;base64" and the payload; the header splits on ';' into "data:image/png" and
     * "base64", and the text after '/' gives the extension "png".
     */
    private boolean parseData(String extra) {
        String[] dataArray = extra.split(",");
        if (dataArray.length <= 1) {
            LogUtils.warn(LOG_TAG, "dataArray is not illegal");
            return false;
        }
        String[] headerArray = dataArray[0].split(";");
        if (headerArray.length <= 1) {
            LogUtils.warn(LOG_TAG, "headerArray is not illegal");
            return false;
        }
        if (!BASE64.equalsIgnoreCase(headerArray[1])) {
            LogUtils.warn(LOG_TAG, "headerArray is not base64, %s", headerArray[1]);
            return false;
        }
        String imageData = dataArray[1];
        // Only these two spellings of an encoded CRLF are removed before Base64 decoding.
        if (imageData.contains("%0d%0a")) {
            imageData = imageData.replace("%0d%0a", "");
        }
        if (imageData.contains("%0D%0A")) {
            imageData = imageData.replace("%0D%0A", "");
        }

        Bitmap bitmap = imageDataToBitmap(imageData);
        if (bitmap != null) {
            int index = headerArray[0].indexOf("/");
            String extension = headerArray[0].substring(index + 1);
            return saveToGallery(bitmap, extension);
        } else {
            LogUtils.warn(LOG_TAG, "parseData bitmap is null!!");
            return false;
        }
    }

    /**
     * Returns null when the text is not valid Base64 (flag 0 is Base64.DEFAULT) or when
     * BitmapFactory cannot decode the bytes.
     */
    private Bitmap imageDataToBitmap(String imageData) {
        byte[] decode;
        try {
            decode = Base64.decode(imageData, 0);
        } catch (IllegalArgumentException e) {
            LogUtils.warn(LOG_TAG, "imageDataToBitmap decode failed");
            return null;
        }
        return BitmapFactory.decodeByteArray(decode, 0, decode.length);
    }

    private boolean dealWithHttpUrl(String result) {
        HttpURLConnection connection = null;
        BufferedInputStream bis = null;
        try {
            Optional<HttpURLConnection> opt = getHttpConnection(result);
            if (opt.isPresent()) {
                connection = opt.get();
            } else {
                return false;
            }
            connection.connect();
            int code = connection.getResponseCode();
            if (code == RESPONSE_OK) {
                InputStream input = connection.getInputStream();
                bis = new BufferedInputStream(input);
                Bitmap bitmap = BitmapFactory.decodeStream(bis);
                // The buffered stream is closed again in finally, so both streams end up closed on
                // every path.
                input.close();
                if (bitmap != null) {
                    String segment = Uri.parse(result).getLastPathSegment();
                    int index = segment == null ? -1 : segment.lastIndexOf(".");
                    String extension = index >= 0 ? segment.substring(index + 1) : "";
                    String contentType = connection.getContentType();
                    if (contentType != null && contentType.startsWith("image/")) {
                        extension = contentType.substring("image/".length()).split(";")[0].trim();
                    }
                    return saveToGallery(bitmap, extension);
                } else {
                    LogUtils.warn(LOG_TAG, "dealWithHttpUrl bitmap is null!!");
                }
            } else {
                LogUtils.warn(LOG_TAG, "connection is bad %s", code);
            }
        } catch (IOException e) {
            LogUtils.warn(LOG_TAG, "dealWithHttpUrl IOException:%s", e.getMessage());
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                LogUtils.warn(LOG_TAG, "dealWithHttpUrl close bis IOException:%s", e.getMessage());
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Returns empty when the URL opens a connection that is not an HttpURLConnection; timeouts are
     * set here, before the caller connects.
     */
    private Optional<HttpURLConnection> getHttpConnection(String result) throws IOException {
        URL url = new URL(result);
        URLConnection urlConnection = url.openConnection();
        HttpURLConnection connection;
        if (urlConnection instanceof HttpURLConnection) {
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(CONNECT_TIME_OUT);
            connection.setReadTimeout(READ_TIME_OUT);
            return Optional.of(connection);
        } else {
            LogUtils.warn(LOG_TAG, "getHttpConnection bad");
            return Optional.empty();
        }
    }

    /**
     * The helper receives the URL wrapped in an img tag rather than the bare URL.
     */
    private boolean copyFileFromHttp(String extra) {
        if (TextUtils.isEmpty(extra)) {
            LogUtils.warn(LOG_TAG, "copyFileFromHttp -> extra is empty");
            return false;
        }
        String content = CID_IMG + extra +IMG_IRR;
        return ClipboardAttachmentUtils.copyImgFromHttp(mContext, content);
    }

    /**
     * For MediaStore URIs the copy goes ahead only if a file path can be resolved; the helper
     * returns the marker string compared below when permission is lacking.
     */
    private boolean copyFileFromContentUri(String extra) {
        if (TextUtils.isEmpty(extra)) {
            LogUtils.warn(LOG_TAG, "copyFileFromContentUri -> url is empty");
            return false;
        }
        Uri attachmentUri = Uri.parse(extra);

        if (attachmentUri == null) {
            LogUtils.warn(LOG_TAG, "copyFileFromContentUri -> attachmentUri is empty");
            return false;
        }
        if (ClipboardAttachmentUtils.isMediaStore(attachmentUri)) {
            String attachFilePath = HwUtils.getFilePathFromMediaProvider(mContext, attachmentUri);
            if (TextUtils.isEmpty(attachFilePath) || "invalid_path_lack_of_permission".equals(attachFilePath)) {
                LogUtils.warn(LOG_TAG, "copyFileFromContentUri -> attachFilePath is invalid");
                return false;
            }
        }
        return ClipboardAttachmentUtils.copyFileFromContentUri(mContext, attachmentUri);
    }

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException when the file is outside the
     * provider's configured roots, which is reported here as false.
     */
    private boolean copyFile(String extra) {
        try {
            File file = new File(extra);
            LogUtils.warn(LOG_TAG, "copyFile -> file size :" + file.length());
            Uri contentUri = FileProvider.getUriForFile(mContext, "com.android.email.fileprovider", file);
            return ClipboardAttachmentUtils.copyFileFromContentUri(mContext, contentUri);
        } catch (IllegalArgumentException illegalArgumentException) {
            LogUtils.warn(LOG_TAG, "copyFile -> IllegalArgumentException");
            return false;
        }
    }

    /**
     * Works only on email provider URIs and takes the attachment id from the second path segment.
     * The first decode reads only the image bounds (inJustDecodeBounds allocates no pixels) so
     * AttachmentHelper can pick a fitting bitmap size. The extension is the MIME subtype, for
     * example "image/jpeg" gives "jpeg", and a non-numeric id ends in false through
     * NumberFormatException.
     */
    private boolean dealWithContentUrl(String string) {
        InputStream inputStream = null;
        if (!string.contains(EMAIL_NAME)) {
            LogUtils.warn(LOG_TAG, "dealWithContentUrl url not email self");
            return false;
        }

        Uri uri = Uri.parse(string);
        String attachmentId = uri.getPathSegments().get(1);

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            inputStream = AttachmentHelper.getAttachmentStream(mContext, string);
            BitmapFactory.decodeStream(inputStream, null, options);

            Bitmap bitmap = AttachmentHelper.getAppropriateBitmap(mContext, string, options.outWidth, options
                    .outHeight);

            EmailContent.Attachment att = EmailContent.Attachment.restoreAttachmentWithId(mContext,
                    Long.parseLong(attachmentId));

            if (bitmap != null) {
                String mimeType = att.mMimeType;
                int index = mimeType.lastIndexOf("/");
                String extension = mimeType.substring(index + 1);
                return saveToGallery(bitmap, extension);
            } else {
                LogUtils.warn(LOG_TAG, "dealWithContentUrl bitmap is null!!");
            }
        } catch (NumberFormatException e) {
            LogUtils.warn(LOG_TAG, "dealWithContentUrl->NumberFormatException:%s", e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                LogUtils.warn(LOG_TAG, "dealWithContentUrl->close InputStream:%s", e.getMessage());
            }
        }
        return false;
    }

    /**
     * The display name is the current time in yyyyMMdd_HHmmss_SSS form plus the extension, and the
     * MIME type is "image/" plus the same extension. Extensions with no CompressFormat, such as
     * "gif", make getCompressFormat throw, so the save returns false before anything is inserted.
     */
    private boolean saveToGallery(Bitmap bitmap, String extension) {
        LogUtils.info(LOG_TAG, "extension :%s", extension);
        Bitmap.CompressFormat format;
        try {
            format = getCompressFormat(extension);
        } catch (IllegalArgumentException e) {
            LogUtils.warn(LOG_TAG, "extension not contain by CompressFormat");
            return false;
        }
        if (format == null) {
            LogUtils.warn(LOG_TAG, "format is null");
            return false;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ENGLISH);
        StringBuffer stringBuffer = new StringBuffer(simpleDateFormat.format(new Date()));
        StringBuffer displayName = stringBuffer.append(".").append(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName.toString());
        StringBuffer mimeType = new StringBuffer("image/").append(extension);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType.toString());
        values.put("primary_directory", Environment.DIRECTORY_DOWNLOADS);
        values.put("secondary_directory", "email");

        // The row is inserted on the volume returned by HwUtils rather than a fixed one.
        String targetVolume = HwUtils.getExternalStorageVolume(mContext);
        Uri mediaStoreBaseUri = MediaStore.Files.getContentUri(targetVolume);
        Uri uri = mContext.getContentResolver().insert(mediaStoreBaseUri, values);
        boolean saved = compressBitmapToUri(bitmap, format, uri);
        // Deletes the inserted row when writing fails so no empty gallery entry is left behind.
        if (!saved && uri != null) {
            mContext.getContentResolver().delete(uri, null, null);
        }
        return saved;
    }

    /**
     * Writes at quality 100 into the MediaStore row's stream; a null URI, a null stream or any IO
     * failure returns false, and the stream is closed by try-with-resources.
     */
    private boolean compressBitmapToUri(Bitmap bitmap, Bitmap.CompressFormat format, Uri uri) {
        if (uri == null) {
            LogUtils.warn(LOG_TAG, "compressBitmapToUri MediaStore uri is illegal!");
            return false;
        }
        boolean result;
        try (OutputStream os = mContext.getContentResolver().openOutputStream(uri)) {
            if (os == null) {
                LogUtils.warn(LOG_TAG, "compressBitmapToUri os is illegal!");
                return false;
            }
            result = bitmap.compress(format, 100, os);
            LogUtils.info(LOG_TAG, "compressBitmapToUri compress result = %s", result);
            os.flush();
            return result;
        } catch (FileNotFoundException e) {
            LogUtils.warn(LOG_TAG, "compressBitmapToUri file uri illegal!");
            return false;
        } catch (IOException e) {
            LogUtils.warn(LOG_TAG, "compressBitmapToUri IOException:%s", e.getMessage());
            return false;
        }
    }

    /**
     * "jpg" is mapped by hand because the enum constant is JPEG; any other value is upper-cased
     * and looked up by name, so "png" gives PNG and an unknown name throws
     * IllegalArgumentException.
     */
    private Bitmap.CompressFormat getCompressFormat(String extension) throws IllegalArgumentException {
        if ("jpg".equalsIgnoreCase(extension)) {
            return Bitmap.CompressFormat.JPEG;
        } else {
            return Bitmap.CompressFormat.valueOf(extension.toUpperCase(Locale.ENGLISH));
        }
    }

    /**
     * Clears the pending image so a later permission grant finds no target and does nothing.
     */
    @Override
    public void onDismiss(PopupMenu popupMenu) {
        mCurrentResult = null;
    }

    /**
     * Resolves the content uri of an attachment image that is shown through a file uri.
     */
    public interface CopyImageOfAttachmentCallback {
        /**
         * Get the value about Content uri of the image.
         *
         * @param extra The extra value
         * @return The content uri of the image
         */
        String getContentUri(String extra);
    }

    /**
     * Callback used to request runtime permissions from the host.
     */
    public interface MessageWebViewListenerCallback {
        /**
         * Requests the given permissions.
         *
         * @param permissions the permissions to request
         * @param requestCode the code passed back once the permissions are granted
         */
        void requestPermissions(String[] permissions, int requestCode);
    }

    /**
     * @param copyImageOfAttachmentCallback callback that resolves attachment images to content uris
     */
    public void setCopyImageOfAttachmentCallback(CopyImageOfAttachmentCallback copyImageOfAttachmentCallback) {
        mCopyImageOfAttachmentCallback = copyImageOfAttachmentCallback;
    }
}
