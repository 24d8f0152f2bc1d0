package com.huawei.mail.compose;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Receives clipboard Uris from items without html or text; never empty.
 */
public interface ClipboardAttachmentPasteCallback {
    /**
     * Clipboard may be attached when webview paste action triggered.
     * Callback will handle them if contains.
     *
     * @param uriList the Uris in clipboard
     */
    void onWebViewPasteActionClipboard(ArrayList<Uri> uriList);
}
