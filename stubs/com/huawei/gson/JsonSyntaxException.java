// Stands in for the vendor's repackaged Gson: malformed JSON.
package com.huawei.gson;

public class JsonSyntaxException extends RuntimeException {
    public JsonSyntaxException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
