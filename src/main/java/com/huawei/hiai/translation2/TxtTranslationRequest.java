package com.huawei.hiai.translation2;

/**
 * 文本的翻译请求
 */
public class TxtTranslationRequest {
}
