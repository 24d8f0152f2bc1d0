package com.huawei.hiai.translation;

/**
 * The constants for AITranslation
 *
 */
public class Constants {
    /** Default constructor */
    private Constants() {}

    /** the package name of AITranslation service */
    static final String TRANSLATION_PACKAGE_NAME = "com.huawei.hiai";

    /** When the command of AITranslation service is translation, this is corresponding command */
    public static final String ACTION_NAME = "com.huawei.action.TRANSLATION_SERVICE";

    /** split audio frame duration */
    public static final int AUDIO_SLEEP_TIME = 5;

    /** split audio frame length */
    public static final int AUDIO_LENGTH = 800;

    /** maximum byte[] transmission length */
    public static final int MAX_TRANSMISSION_SIZE = 1000;
}
