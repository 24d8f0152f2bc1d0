// Stands in for the vendor's AI service kit (HiAI) translation plugin: the JSON reply to a delete request.
package com.huawei.hiai.translation2;

public class DeleteRespone {
}
