package com.huawei.hiai.translation2;

/**
 * 文本翻译的返回结果
 */

public class TxtTranslationResponse {
}
