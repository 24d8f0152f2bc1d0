package com.huawei.emailcommon.provider;

public class VipMember {
}
