package com.huawei.emailcommon.eas;

public class ParcelableGalData {
}
