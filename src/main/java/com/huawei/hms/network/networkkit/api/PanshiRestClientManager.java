/*
 * Holds one shared REST service for PanshiHttpApi. The eager singleton, created when the class
 * loads, sets up the global RestClient and DNS handling with the app context. It then builds an
 * HTTP client with 5000 ms timeouts and the CAG interceptor and creates the API proxy from it.
 * Callers reach the proxy through getInstance().getPanshiRestClientService().
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;

import com.huawei.hms.framework.network.restclient.RestClient;
import com.huawei.hms.framework.network.restclient.RestClientGlobalInstance;
import com.huawei.hms.framework.network.restclient.ToStringConverterFactory;
import com.huawei.hms.framework.network.restclient.cag.CAGManager;
import com.huawei.hms.framework.network.restclient.dnkeeper.DefaultDNKeeper;
import com.huawei.hms.framework.network.restclient.hwhttp.HttpClient;
import com.huawei.hms.framework.network.restclient.hwhttp.dns.DNManager;

public final class PanshiRestClientManager {
    private static final String TAG = "PanshiResetClientManager";

    /**
     * Created during class initialisation, so AppContextHolder must already hold a context when
     * this class is first touched; otherwise the global setup is skipped for the life of the
     * process.
     */
    private static PanshiRestClientManager mInstance = new PanshiRestClientManager();

    private PanshiHttpApi mPanshiRestService;

    /**
     * construction method of PanshiRestClientManager
     */
    private PanshiRestClientManager() {
        // 初始化 RESTClient
        Context context = AppContextHolder.getInstance().getContext();
        if (context != null) {
            RestClientGlobalInstance.getInstance().init(context);
            DNManager.getInstance().init(context, DefaultDNKeeper.getInstance(context));
        }else {
            NetworkLogger.logError(TAG, "CoreApplication getCoreBaseContext == null", true);
        }

        HttpClient httpClient = new HttpClient.Builder()
            .connectTimeout(5000)
            .readTimeout(5000)
            .isReportable(true)
            .addInterceptor(CAGManager.getInstance().getInterceptor())
            .build();

        RestClient restfulClient = new RestClient.Builder()
            .httpClient(httpClient)
            .addConverterFactory(new ToStringConverterFactory())
            .build();

        this.mPanshiRestService = restfulClient.create(PanshiHttpApi.class);
    }

    /**
     * return the instance of PanshiRestClientManager class
     */
    public static PanshiRestClientManager getInstance() {
        NetworkLogger.logInfo(TAG, "enter getInstance", true);
        return mInstance;
    }

    public int getDefaultConnectionTimeout() {
        NetworkLogger.logInfo(TAG, "enter getDefaultConnectionTimeout", true);
        // Same value as the connect and read timeouts set in the constructor; they are separate
        // literals, so change them together.
        return 5000;
    }

    public PanshiHttpApi getPanshiRestClientService() {
        NetworkLogger.logInfo(TAG, "enter getPanshiRestClientService", true);
        return mPanshiRestService;
    }
}
