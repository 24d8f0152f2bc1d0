// Stands in for the vendor's repackaged Gson; the work is done by com.google.gson.Gson.
package com.huawei.gson;

public final class Gson {
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public <T> T fromJson(String json, Class<T> classOfT) {
        try {
            return gson.fromJson(json, classOfT);
        } catch (com.google.gson.JsonSyntaxException e) {
            throw new JsonSyntaxException(e);
        }
    }

    public String toJson(Object src) {
        return gson.toJson(src);
    }
}
