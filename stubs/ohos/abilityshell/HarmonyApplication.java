// Stands in for the ohos ability shell's HarmonyApplication: on Android it is a plain Application.
package ohos.abilityshell;

import android.app.Application;

public class HarmonyApplication extends Application {
}
