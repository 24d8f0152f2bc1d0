/*
 * Empty subclass of HwCustEmailChipsContainer adding no fields or methods.
 */
package com.huawei.mail.chips;

public class HwCustEmailChipsContainerImpl extends HwCustEmailChipsContainer {
}
