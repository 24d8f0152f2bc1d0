/*
 * Application entry class that adds nothing to its imported base class.
 */
package com.huawei.email;

import ohos.abilityshell.HarmonyApplication;

public class EmailFaApplication extends HarmonyApplication {
}
