/*
 * Empty subclass of HwExchangeAccountEx adding no members or behaviour.
 */
package com.huawei.emailmdm;

public class HwExchangeAccountExImpl extends HwExchangeAccountEx {
}
