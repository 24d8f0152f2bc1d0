/*
 * Base hooks for task sync keys and task account data, with no-op bodies, reached through
 * getInstance.
 */
package com.android.email.service;

import android.content.ContentResolver;
import android.content.Context;

import com.huawei.extension.HwExtensionUtils;

public class HwEmailServiceUtilsEx {

    public HwEmailServiceUtilsEx() {
    }

    public static HwEmailServiceUtilsEx getInstance() {
        // createObj supplies the extension object when one exists, and a null result falls back to
        // a new base instance whose methods do nothing.
        HwEmailServiceUtilsEx instance = (HwEmailServiceUtilsEx) HwExtensionUtils
              .createObj(HwEmailServiceUtilsEx.class);
        if (instance == null) {
            return new HwEmailServiceUtilsEx();
        } else {
            return instance;
        }
    }

    /**
     * 离线同步中任务同步，获取同步KEY
     */
    public void getTasksSyncKey(Context context, String emailAddress, String mProtocol){};

    /**
     * 离线同步中任务同步，更新账号类型
     */
    public void moveTasksData(ContentResolver resolver, String mType, String oldEmailAddress,
                String newEmailAddress){};

    /**
     * 离线同步中任务同步，设置同步KEY
     */
    public void setTasksSyncKey(String type, Context context, String emailAddress) {}
}
