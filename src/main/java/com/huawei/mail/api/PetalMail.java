/*
 * Hands out the SDK object: a new PetalMailAPiImp bound to the given context, or null when the
 * context is null.
 */
package com.huawei.mail.api;

import android.content.Context;

/**
 * 类描述：SDK初始化对象
 */

public class PetalMail {
    private PetalMail() {

    }

    /**
     * 初始化方法
     *
     * @param context 待初始化的上下文
     * @return 返回PetalMailApi对象
     */
    public static PetalMailApi getPetalMailApi(Context context) {
        if (context == null) {
            return null;
        }
        return new PetalMailAPiImp(context);
    }
}
