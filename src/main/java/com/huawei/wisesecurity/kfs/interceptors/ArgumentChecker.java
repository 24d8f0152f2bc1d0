/*
 * Declares an empty public class with no fields or methods.
 */
package com.huawei.wisesecurity.kfs.interceptors;

public class ArgumentChecker {
}
