package com.huawei.hiai.translation;

/**
 * AITranslation Engine
 *
 */
public abstract class BaseAITranslationEngineStub {
    /**
     * init
     *
     * @param callback callback {@link InitCallback}
     */
    abstract void init(InitCallback callback);

    /**
     * translate
     *
     * @param request request {@link ITranslationRequest}
     */
    abstract void translate(ITranslationRequest request);

    /**
     * detect
     *
     * @param request request {@link IDetectRequest}
     */
    abstract void detect(IDetectRequest request);

    /**
     * support
     *
     * @param modes translation modes
     */
    abstract void support(int modes);

    /** destroy */
    abstract void destroy();

    /**
     * text callback
     *
     * @param callback callback {@link TextCallback}
     */
    abstract void setTextCallback(TextCallback callback);

    /**
     * detect callback
     *
     * @param callback callback {@link DetectCallback}
     */
    abstract void setDetectCallback(DetectCallback callback);

    /**
     * set Supported Callback
     *
     * @param callback callback {@link SupportCallback}
     */
    abstract void setSupportCallback(SupportCallback callback);
}
