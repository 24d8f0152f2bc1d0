/*
 * Starts the GRS SDK off the calling thread. initGrs reads the context from AppContextHolder and
 * does nothing if it is null. Otherwise it hands the context to a new thread, which fills the
 * shared static GrsBaseInfo with an app name and country source and then calls GrsApi.grsSdkInit.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;

import com.huawei.hms.framework.network.grs.GrsApi;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;

public class GrsPickerUtils {
    private static final GrsPickerUtils instance = new GrsPickerUtils();

    private static GrsBaseInfo grsBaseInfo = new GrsBaseInfo();

    private GrsPickerUtils(){
    }

    public static GrsPickerUtils getInstance(){
        return instance;
    }


    public void initGrs(){
        Context context = AppContextHolder.getInstance().getContext();
        if (context == null){
            return;
        }
        NetworkLogger.logInfo("GrsPickerUtils", "init grs", true);
        // Each call starts another thread and writes the same static GrsBaseInfo again.
        new Thread(()-> initGrsSdk(context) ).start();
    }


    private static void initGrsSdk(Context context){
        try {
            NetworkLogger.logInfo("GrsPickerUtils","create a GrsBaseInfo instance", true);
            grsBaseInfo.setAppName("com.huawei.petalmail");
            grsBaseInfo.setCountrySource("APP");
            GrsApi.grsSdkInit(context, grsBaseInfo);
            NetworkLogger.logInfo("GrsPickerUtils","init grs success", true);
        }catch (NoClassDefFoundError e){
            NetworkLogger.logError("GrsPickerUtils", "init grs fail " + e.getMessage(), true);
        }catch (Exception e){
            NetworkLogger.logError("GrsPickerUtils", "init grs fail others " + e.getMessage(), true);
        }
    }
}
