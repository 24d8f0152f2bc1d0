package com.huawei.wisesecurity.kfs.log;

/**
 * 本文件提供KFS日志接口
 *
 */
public interface KfsLog {

    /**
     * 信息类型的方法
     *
     * @param tag 日志Tag，一般输入类名
     * @param msg 日志具体内容
     *
     */
    void i(String tag, String msg);

    /**
     * 警告类型的方法
     *
     * @param tag 日志Tag，一般输入类名
     * @param msg 日志具体内容
     *
     */
    void w(String tag, String msg);


    /**
     * 错误类型的方法
     *
     * @param tag 日志Tag，一般输入类名
     * @param msg 日志具体内容
     *
     */
    void e(String tag, String msg);
}
