/*
 * Hooks for syncing drafts, with no-op bodies, reached through getInstance.
 */
package com.android.email.service;

import android.content.Context;

import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.Message;
import com.huawei.extension.HwExtensionUtils;

public class HwImapServiceEx {

    public HwImapServiceEx() {
    }

    public static HwImapServiceEx getInstance() {
        // createObj supplies the extension object when one exists, and a null result falls back to
        // a new base instance.
        HwImapServiceEx instance = (HwImapServiceEx) HwExtensionUtils
              .createObj(HwImapServiceEx.class);
        if (instance == null) {
            return new HwImapServiceEx();
        } else {
            return instance;
        }
    }

    /**
     * 离线同步草稿箱中草稿
     * 设置文件夹角色
     */
    public void setDraftFolderRole(Folder folder, Folder.FolderRole role, boolean isDraftsFolder) {}
    /**
     * 离线同步草稿箱中草稿
     * 设置可以自定义邮箱地址
     */
    public void setAllowIllegal(Message message) {}
    /**
     * 离线同步草稿箱中草稿
     * 判断是否可以上传
     */
    public boolean canUpSync(Context context, long messageId) {
        // By default no message is uploaded.
        return false;
    }
}
