package com.huawei.emailcommon.calendar;

public class CustTime {
}
