/*
 * Class that cannot be instantiated because its only constructor is private and it has no members.
 */
package com.huawei.hiai.translation2;

public class RequestType {

    private RequestType() {
    }

}
