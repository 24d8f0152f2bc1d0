/*
 * Builds the HTML loaded into the rich-text editor and supplies small helpers for it. getHtmlData
 * reads a template from the app assets through getHtmlTemplateFromFile. It then inserts the
 * caller's body markup just before the template's first closing body tag. getPadding turns a
 * dimension resource into whole dp. isImageAvailable rejects image URIs that are unreachable or
 * whose extension is in a fixed exclusion list.
 */
package com.huawei.mail.compose;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.utility.Utility;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class EditableWebViewUtils {
    private static final String TAG = "EditableWebViewUtils";
    /**
     * Extensions are stored lowercase with their leading dot, which is the same form
     * isImageAvailable extracts before the lookup.
     */
    private static final ArrayList<String> UNSUPPORT_IMAGE_TYPE = new ArrayList<String>();

    static {
        UNSUPPORT_IMAGE_TYPE.add(".wbmp");
        UNSUPPORT_IMAGE_TYPE.add(".heic");
        UNSUPPORT_IMAGE_TYPE.add(".heif");
    }

    public static String getHtmlData(Context context, String bodyHtml) {
        if (context == null) {
            LogUtils.warn(TAG, "getHtmlData context == null)");
            return "";
        }

        String tplHtml = getHtmlTemplateFromFile(context, "htmleditor/EditorTemplate.html");
        // A missing or unreadable asset yields an empty template, so the whole result is empty and
        // the body is dropped.
        if (TextUtils.isEmpty(tplHtml)) {
            return "";
        }

        int index = tplHtml.indexOf("</body>");
        if (index >= 0 && index <= tplHtml.length()) {
            // The body goes in front of the tag, so template "<body></body>" with body "Hi" gives
            // "<body>Hi</body>". Without the tag the template is returned unchanged and the body
            // is discarded.
            return tplHtml.substring(0, index) + bodyHtml + tplHtml.substring(index);
        } else {
            return tplHtml;
        }
    }

    private static String getHtmlTemplateFromFile(Context context, String assetPath) {
        if (context == null || TextUtils.isEmpty(assetPath)) {
            LogUtils.warn(TAG, "getContentFromFile illegal parameters");
            return "";
        }

        // readLine strips line terminators, so the lines are joined with nothing between them. On
        // an IOException the text read so far is returned.
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
            String line = reader.readLine();
            while (line != null) {
                buffer.append(line);
                line = reader.readLine();
            }
        } catch (IOException e) {
            LogUtils.error(TAG, "getJsFromFile IOException");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogUtils.error(TAG, "getJsFromFile StringBuffer/InputStream close reader IOException");
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtils.error(TAG, "getJsFromFile StringBuffer/InputStream close is IOException");
                }
            }
        }
        return buffer.toString();
    }

    public static int getPadding(int paddingId) {
        Resources resources = HwUtils.getAppContext().getResources();
        // getDimension gives pixels, and dividing by density and truncating yields dp. For
        // example, 25 px at density 1.5 gives 16.
        return (int) (resources.getDimension(paddingId) / resources.getDisplayMetrics().density);
    }

    public static boolean isImageAvailable(Context context, Uri uri) {
        if (uri == null || context == null) {
            LogUtils.warn(TAG, "isImageAvailable params are null");
            return false;
        }

        if (!HwUtils.isUriAvailable(context, uri)) {
            return false;
        }

        String fileName = Utility.getContentFileName(context, uri);
        int index = fileName.lastIndexOf('.');
        // index > 0 gives no type to a name whose only dot is its first character, so such a name
        // passes. "IMG.HEIC" gives ".heic" and is rejected. The fixed locale keeps lowercasing
        // independent of the device language.
        String fileType = index > 0 ? fileName.substring(index).toLowerCase(Locale.ENGLISH) : "";
        return !UNSUPPORT_IMAGE_TYPE.contains(fileType);
    }
}
