/*
 * Hook points the conversation list item view calls while inflating and binding a row; every
 * default here does nothing or returns its input unchanged, so rows look stock unless a subclass
 * instance is supplied.
 */
package com.android.mail.browse;

import android.content.Context;
import android.widget.ImageView;

import com.huawei.extension.HwExtensionUtils;

public class HwConversationItemViewEx {

    public static HwConversationItemViewEx getInstance() {
        HwConversationItemViewEx converItemExtesion = (HwConversationItemViewEx) HwExtensionUtils.createObj(HwConversationItemViewEx.class);
        // When createObj yields null, these no-op defaults are used instead.
        return converItemExtesion == null? new HwConversationItemViewEx():converItemExtesion;
    }

    public void onFinishInflate(ConversationItemView currView) {
    }

    public String initSnippetEx(Context context, String snippet) {
        return snippet;
    }

    public void initSignAndEncrypt() {
    }

    public void initAttachmentEx(ImageView attachmentIcon, boolean isUnRead) {
    }

    public void setSecurity(int gSecurity) {
    }
}
