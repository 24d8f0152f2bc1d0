/*
 * Pulls the attachment URIs and the HTML body out of an Intent that carries notepad extras. Both
 * static helpers return an empty result instead of null, so callers need no null checks.
 */
package src.com.huawei.email.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;
import com.huawei.email.utils.ComposeUtil;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.ArrayList;

public class HwNotpadUtils {

    private HwNotpadUtils() {
    }

    /**
     * get attachment from Notepad
     *
     * @param intent intent
     * @return attachList
     */
    public static ArrayList<Uri> getNotepadExtraAttachment(Intent intent) {
        // The list is created before any checks, so a null intent or a missing extra both yield an
        // empty list.
        ArrayList<Uri> result = new ArrayList<>();

        if (intent == null) {
            LogUtils.warn("HwNotpadUtils", "getNotepadExtraAttachment: intent or list is null!");
            return result;
        }

        ArrayList<Parcelable> attList = intent.getParcelableArrayListExtra(
                "hwnotepad_extra_attachment");
        if (attList == null) {
            LogUtils.warn("HwNotpadUtils", "getNotepadExtraAttachment: attList or list is null!");
            return result;
        }

        int attSize = attList.size();
        boolean permissionIntercepted = false;
        // Entries that are not Uris are skipped silently. Uris that ComposeUtil reports as lying
        // in the data directory are left out and flagged. For example, with one accepted Uri, one
        // data-directory Uri and one non-Uri entry, the result holds one Uri and the flag is set.
        for (int i = 0; i < attSize; i++) {
            Parcelable object = attList.get(i);
            Uri uri = null;
            if (object instanceof Uri) {
                uri = (Uri) object;
            }
            if (null != uri) {
                if (!ComposeUtil.isFileAtDataDirectory(uri)) {
                    result.add(uri);
                    LogUtils.debug("HwNotpadUtils",
                            "getNotepadExtraAttachment-->hwNotepadAttList.add uri = " + uri
                                    .toString());
                } else {
                    permissionIntercepted = true;
                }
            }
        }

        // The toast appears at most once per call, after the loop, however many entries were
        // rejected.
        if (permissionIntercepted) {
            HwUtils.showToastLong(HwUtils.getAppContext(), R.string.attachment_permission_denied);
        }
        return result;
    }

    /**
     * get html content from Notepad
     *
     * @param intent intent
     * @return htmlContent or ""
     */
    public static CharSequence getNotepadHtmlContent(Intent intent) {
        if (intent == null) {
            LogUtils.warn("HwNotpadUtils", "getNotepadHtmlContent: intent is null!");
            return "";
        }

        CharSequence htmlContent = intent.getCharSequenceExtra("hwnotepad_html");
        // A missing "hwnotepad_html" extra becomes an empty string, the same value returned for a
        // null intent.
        if (htmlContent == null) {
            htmlContent = "";
        }
        LogUtils.debug("HwNotpadUtils", "getNotepadHtmlContent->htmlContent: " + htmlContent);
        return htmlContent;
    }
}
