/*
 * Supplies compose HTML and draft-read hooks. getInstance uses the HwExtensionUtils.createObj
 * implementation when it returns one, or else falls back to this class's no-op methods.
 */
package com.huawei.email.activity;

import android.app.Activity;

import com.android.emailcommon.provider.EmailContent;
import com.huawei.extension.HwExtensionUtils;
import com.huawei.mail.compose.EditableWebView;

public class HwMessageComposeEx {

    public static HwMessageComposeEx getInstance() {
        HwMessageComposeEx instance = (HwMessageComposeEx)HwExtensionUtils.createObj(HwMessageComposeEx.class);
        // A null result from the extension lookup means no implementation is available, so the
        // base class is used.
        if (instance == null) {
            return new HwMessageComposeEx();
        } else {
            return instance;
        }
    }
    
    public void initHtmlContentView(EditableWebView mEditableWebView) {
    }
    
    public void markDraftRead(Activity activity,EmailContent.Message message){
    }


}
