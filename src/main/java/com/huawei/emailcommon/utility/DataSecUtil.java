package com.huawei.emailcommon.utility;

public class DataSecUtil {
}
