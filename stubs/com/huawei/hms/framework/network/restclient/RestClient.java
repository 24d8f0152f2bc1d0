// Stands in for the vendor's REST client: turns an interface whose methods carry @GET/@POST and
// @Url, @HeaderMap, @Body, @ClientConfig parameters into calls (Submit) on an HttpClient.
package com.huawei.hms.framework.network.restclient;

import com.huawei.hms.framework.network.restclient.annotate.Body;
import com.huawei.hms.framework.network.restclient.annotate.ClientConfig;
import com.huawei.hms.framework.network.restclient.annotate.GET;
import com.huawei.hms.framework.network.restclient.annotate.HeaderMap;
import com.huawei.hms.framework.network.restclient.annotate.Url;
import com.huawei.hms.framework.network.restclient.hwhttp.ClientConfiguration;
import com.huawei.hms.framework.network.restclient.hwhttp.HttpClient;
import com.huawei.hms.framework.network.restclient.hwhttp.Request;
import com.huawei.hms.framework.network.restclient.hwhttp.RequestBody;
import com.huawei.hms.framework.network.restclient.hwhttp.ResponseBody;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RestClient {
    private static final String TEXT_TYPE = "text/plain; charset=utf-8";

    private final HttpClient httpClient;
    private final List<Converter.Factory> factories;

    private RestClient(Builder builder) {
        this.httpClient = builder.httpClient == null ? new HttpClient.Builder().build() : builder.httpClient;
        this.factories = new ArrayList<>(builder.factories);
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    return buildSubmit(method, args == null ? new Object[0] : args);
                });
    }

    private Submit<?> buildSubmit(Method method, Object[] args) throws IOException {
        // This stub sends every method without @GET as POST, unlike the vendor's client, which
        // also has other verb annotations.
        Request.Builder request = new Request.Builder().method(method.isAnnotationPresent(GET.class) ? "GET" : "POST");
        RequestBody body = null;
        ClientConfiguration config = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < args.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof Url) {
                    request.url(String.valueOf(args[i]));
                } else if (annotation instanceof HeaderMap && args[i] != null) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) args[i]).entrySet()) {
                        request.addHeader(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                    }
                } else if (annotation instanceof Body) {
                    body = toRequestBody(args[i], method.getGenericParameterTypes()[i], annotations[i],
                            method.getAnnotations());
                } else if (annotation instanceof ClientConfig) {
                    config = (ClientConfiguration) args[i];
                }
            }
        }
        return new Submit<>(httpClient, request.build(), body, config, responseConverter(method));
    }

    @SuppressWarnings("unchecked")
    private RequestBody toRequestBody(Object value, Type type, Annotation[] parameterAnnotations,
            Annotation[] methodAnnotations) throws IOException {
        for (Converter.Factory factory : factories) {
            Converter<?, RequestBody> converter = factory.requestBodyConverter(type, parameterAnnotations,
                    methodAnnotations, this);
            if (converter != null) {
                return ((Converter<Object, RequestBody>) converter).convert(value);
            }
        }
        return new RequestBody(TEXT_TYPE, String.valueOf(value).getBytes(StandardCharsets.UTF_8));
    }

    private Converter<ResponseBody, ?> responseConverter(Method method) {
        Type returnType = method.getGenericReturnType();
        Type bodyType = returnType instanceof ParameterizedType
                ? ((ParameterizedType) returnType).getActualTypeArguments()[0] : String.class;
        for (Converter.Factory factory : factories) {
            Converter<ResponseBody, ?> converter = factory.responseBodyConverter(bodyType, method.getAnnotations(), this);
            if (converter != null) {
                return converter;
            }
        }
        return null;
    }

    public static final class Builder {
        private final List<Converter.Factory> factories = new ArrayList<>();
        private HttpClient httpClient;

        public Builder httpClient(HttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public Builder addConverterFactory(Converter.Factory factory) {
            factories.add(factory);
            return this;
        }

        public RestClient build() {
            return new RestClient(this);
        }
    }
}
