/*
 * Declines every request and response body conversion. Both methods only log that string
 * conversion is supported by default and then return null, so this factory never supplies a
 * converter for any type or annotation. It stays registrable on a client without changing how
 * bodies are converted.
 */
package com.huawei.hms.framework.network.restclient;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.restclient.hwhttp.RequestBody;
import com.huawei.hms.framework.network.restclient.hwhttp.ResponseBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * String conversion is supported by default, so this factory provides no converters.
 */
@Deprecated
public class ToStringConverterFactory extends Converter.Factory{
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, RestClient retrofit) {
        // The log tag is spelled "ToStringConverterFactor", so searches for this message must use
        // that exact text.
        Logger.i("ToStringConverterFactor", "The toStringConverterFactory is supported by default");
        return null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, RestClient retrofit) {
        Logger.i("ToStringConverterFactor", "The toStringConverterFactory is supported by default");
        return null;
    }
}
