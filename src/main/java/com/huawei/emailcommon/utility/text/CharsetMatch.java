package com.huawei.emailcommon.utility.text;

public class CharsetMatch {
}
