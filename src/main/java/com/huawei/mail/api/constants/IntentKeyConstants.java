/*
 * String keys for values put into an Intent; each key's text equals its constant name.
 */
package com.huawei.mail.api.constants;

public interface IntentKeyConstants {
    String ERROR_MESSAGE = "ERROR_MESSAGE";
    String INTENT_KEY_RESPONSE = "INTENT_KEY_RESPONSE";
}
