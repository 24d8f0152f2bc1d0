/*
 * Empty abstract base type that presenters in this package extend.
 */
package com.huawei.panshi.page.mailaddress;

public abstract class BasePresenter2 {
}
