/*
 * Declares an empty class with no fields or methods.
 */
package com.huawei.mail.chips;

public class HwCustEmailChipsContainer {
}
