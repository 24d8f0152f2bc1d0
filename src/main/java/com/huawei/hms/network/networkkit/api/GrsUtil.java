/*
 * Looks up service URLs for a country code through ServiceHolder.stringTransformer, passing a
 * fixed app name and one key per service, and turns a null or empty answer into "". Most lookups
 * return "" at once for an empty country code, while the privacy lookup falls back to the product
 * region and the global lookup falls back to "CN". Only the global URL is cached, in the one
 * instance that getInstance hands out.
 */
package com.huawei.hms.network.networkkit.api;

import android.text.TextUtils;

public class GrsUtil {
    private static GrsUtil instance;
    private String cachedGlobalUrl = "";

    private GrsUtil() {}

    /**
     * Synchronized on the class, so concurrent first calls create only one instance.
     */
    public static synchronized GrsUtil getInstance() {
        if (instance == null) {
            instance = new GrsUtil();
        }
        return instance;
    }

    /**
     * The other per-service getters follow the same steps as this one and differ only in the key
     * passed to the transformer.
     */
    public String getHianalyticsDomainUrl(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return "";
        }

        String privacyDomainUrl = ServiceHolder.stringTransformer.transform(countryCode, "com.huawei.petalmail", "hianalyticsDomainUrl");
        if (TextUtils.isEmpty(privacyDomainUrl)) {
            privacyDomainUrl = "";
        }

        NetworkLogger.logInfo("GrsUtil", "GRS privacyDomainUrl: " + privacyDomainUrl, true);
        return privacyDomainUrl;
    }

    public String getImapDomainUrl(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return "";
        }

        String imapDomainUrl = ServiceHolder.stringTransformer.transform(countryCode, "com.huawei.petalmail", "imapDomainUrl");
        if (TextUtils.isEmpty(imapDomainUrl)) {
            imapDomainUrl = "";
        }

        NetworkLogger.logInfo("GrsUtil", "GRS imapDomainUrl: " + imapDomainUrl, true);
        return imapDomainUrl;
    }

    public String getAccountDomainUrl(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return "";
        }

        String accountDomainUrl = ServiceHolder.stringTransformer.transform(countryCode, "com.huawei.petalmail", "accountDomainUrl");
        if (TextUtils.isEmpty(accountDomainUrl)) {
            accountDomainUrl = "";
        }

        NetworkLogger.logInfo("GrsUtil", "GRS accountDomainUrl: " + accountDomainUrl, true);
        return accountDomainUrl;
    }

    public String getPrivacyDomainUrl(String countryCode) {
        String privacyDomainUrl;
        if (TextUtils.isEmpty(countryCode)) {
            // An empty country code is replaced with RomUtil.getProductRegion(), so this lookup
            // still runs without a code.
            countryCode = RomUtil.getProductRegion();
        }

        privacyDomainUrl = ServiceHolder.stringTransformer.transform(countryCode, "com.huawei.petalmail", "privacyDomainUrl");
        if (TextUtils.isEmpty(privacyDomainUrl)) {
            privacyDomainUrl = "";
        }

        NetworkLogger.logInfo("GrsUtil", "GRS privacyDomainUrl: " + privacyDomainUrl, true);
        return privacyDomainUrl;
    }

    public String getSmtpDomainUrl(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return "";
        }

        String smtpDomainUrl = ServiceHolder.stringTransformer.transform(countryCode, "com.huawei.petalmail", "smtpDomainUrl");
        if (TextUtils.isEmpty(smtpDomainUrl)) {
            smtpDomainUrl = "";
        }

        NetworkLogger.logInfo("GrsUtil", "GRS smtpDomainUrl: " + smtpDomainUrl, true);
        return smtpDomainUrl;
    }

    public String getTermsDomainUrl(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return "";
        }

        String termsDomainUrl = ServiceHolder.stringTransformer.transform(countryCode, "com.huawei.petalmail", "termsDomainUrl");
        if (TextUtils.isEmpty(termsDomainUrl)) {
            termsDomainUrl = "";
        }

        NetworkLogger.logInfo("GrsUtil", "GRS termsDomainUrl: " + termsDomainUrl, true);
        return termsDomainUrl;
    }

    public String getGlobalDomainUrl(String countryCode) {

        String globalDomainUrl;
        // Once a non-empty URL is cached, later calls return it whatever country code they pass.
        if (!TextUtils.isEmpty(cachedGlobalUrl)) {
            return cachedGlobalUrl;
        }
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "CN";
        }

        globalDomainUrl = ServiceHolder.stringTransformer.transform(countryCode, "com.huawei.petalmail", "globalDomailUrl");
        // Only null is mapped to "" here. An empty answer is stored too, and because the cache
        // check above skips empty strings, the next call queries the transformer again.
        if (globalDomainUrl == null) {
            globalDomainUrl = "";
        }

        cachedGlobalUrl = globalDomainUrl;

        NetworkLogger.logInfo("GrsUtil", "GRS globalDomainUrl: " + globalDomainUrl, true);
        return globalDomainUrl;
    }
}
