// Stands in for the vendor's ID sign-in SDK: marks the result of a sign-in API call.
package com.huawei.hwidauth.api;

public interface Result {
}
