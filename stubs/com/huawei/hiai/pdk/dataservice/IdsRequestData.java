// Stands in for the vendor's AI service kit (HiAI) data service: one request of a batch.
package com.huawei.hiai.pdk.dataservice;

public class IdsRequestData {
}
