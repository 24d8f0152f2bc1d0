/*
 * Mail account states, keyed by the int status that sign-in responses carry.
 */
package com.huawei.mail.api.constants;

public enum MailState {
    // 正常状态。
    MAIL_NORMAL(0),
    // 被系统停服。
    MAIL_STOP(1),
    // 存储空间满，邮箱不可用。
    MAIL_STORAGE_FULL(2),
    // 禁止发送。
    MAIL_FORBID_SEND(3);

    private int value;

    MailState(int value) {
        this.value = value;
    }

    /**
     * The parameter is a long, so each int value widens for the comparison. Both int and long
     * statuses can be passed.
     */
    public static MailState getMailState(long value) {
        for (MailState state : MailState.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        // Any unmatched value, e.g. 7, maps to MAIL_NORMAL.
        return MAIL_NORMAL;
    }

    public int getValue() {
        return value;
    }
}
