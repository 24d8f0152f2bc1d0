package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Class ClientCfgSp used to store client config sync info
 */
public class ClientCfgSp extends BasePreferences {
    /**
     * The holder class builds the instance on the first call, under class-initialization locking.
     * AppContextHolder must already hold a context by then.
     */
    public static ClientCfgSp getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * get DataVer
     *
     * @param defaultValue defaultValue
     * @return DataVer
     */
    public long getDataVer(long defaultValue) {
        return getLong("dataVer", defaultValue);
    }

    /**
     * get LastSuccessTs
     *
     * @param defaultValue defaultValue
     * @return LastSuccessTs
     */
    public long getLastSuccessTs(long defaultValue) {
        return getLong("lastSuccessTs", defaultValue);
    }

    /**
     * set the DataVer
     *
     * @param dataVer dataVer
     */
    public void setDataVer(long dataVer) {
        putLong("dataVer", dataVer);
    }

    /**
     * put to shared preferences, converting key to lower case.
     *
     * @param key   key to store the value.
     * @param value value to store.
     */
    public void putLowerCase(String key, String value) {
        // Locale.ROOT gives the same key under every device locale. A Turkish locale, for example,
        // would otherwise lower "I" to a dotless "ı".
        putEncryptedString(key.toLowerCase(Locale.ROOT), value);
    }

    private ClientCfgSp() {
        SharedPreferences clientCfgSP =
                AppContextHolder.getInstance().getContext().getSharedPreferences("client_config_info",
                        Context.MODE_PRIVATE);
        preferences = clientCfgSP;
    }

    /**
     * True when markSynced has never run, or when more than MAX_TIME has passed since the last
     * success. Because lastTs defaults to 0, this stays true until setLastSuccessTs is called. The
     * abs also forces a sync when the clock moved back by more than an hour.
     */
    public boolean isNeedSyncOneTime() {
        int syncClientCfgFlag = 1;
        int spSyncFlag = getInt(SP_SYNC_CLIENT_CFG_FLAG, 0);
        NetworkLogger.logInfo(TAG, "isNeedSyncOneTime spSyncFlag" + spSyncFlag, true);
        if (spSyncFlag != syncClientCfgFlag) {
            return true;
        }

        long currentTimeMillis = System.currentTimeMillis();
        long lastTs = getLastSuccessTs(0L);

        NetworkLogger.logInfo(TAG, "currentTimeMillis=" + currentTimeMillis + " lastTs="
                + lastTs, true);
        return (Math.abs(currentTimeMillis - lastTs) > MAX_TIME);
    }

    public void markSynced() {
        putInt(SP_SYNC_CLIENT_CFG_FLAG, 1);
    }

    /**
     * set the LastSuccessTs
     *
     * @param LastSuccessTs LastSuccessTs
     */
    public void setLastSuccessTs(long LastSuccessTs) {
        putLong("lastSuccessTs", LastSuccessTs);
    }

    private static class SingletonHolder {
        private static final ClientCfgSp instance = new ClientCfgSp();
    }

    private static final String TAG = "ClientCfgSp";
    /**
     * 1000 * 60 * 60 = 3,600,000 ms, one hour.
     */
    private static final int MAX_TIME = 1000 * 60 * 60;
    private static final String SP_SYNC_CLIENT_CFG_FLAG = "syncClientCfgFlag";
}
