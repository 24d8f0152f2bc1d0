/*
 * Implements the key-management client on Android. Most public operations follow the same path:
 * build a per-call report message, validate the request, and look up the caller-scoped key record.
 * That record is a small JSON with storeType and keyType, stored through SpUtil under
 * "caller_alias". The call then goes to the KeyService named by storeType, or to
 * SoftwareKeyService when raw key bytes are given instead of an alias. Any UcsException is turned
 * into a public status code by mapErrorToStatus and rethrown, and every public method hands its
 * report to reportEvent in a finally block. In most alias-based operations, store error 300024
 * also deletes that alias's mbed key and record.
 */
package com.huawei.wisesecurity.ucs_kms;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.wisesecurity.kfs.exception.KfsValidationException;
import com.huawei.wisesecurity.kfs.ha.message.BaseReportMsgBuilder;
import com.huawei.wisesecurity.kfs.validation.KfsValidator;
import com.huawei.wisesecurity.kfs.validation.constrains.KfsNotBlank;
import com.huawei.wisesecurity.kfs.validation.constrains.KfsNotNull;
import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.common.log.LogUcs;
import com.huawei.wisesecurity.ucs.common.utils.SpUtil;
import com.huawei.wisesecurity.ucs.common.utils.StringUtil;
import com.huawei.wisesecurity.ucs.kms.KmsManageClient;
import com.huawei.wisesecurity.ucs.kms.nativelib.KmsLib;
import com.huawei.wisesecurity.ucs.kms.outer.KmsHACapability;
import com.huawei.wisesecurity.ucs.kms.outer.KmsSelector;
import com.huawei.wisesecurity.ucs.kms.request.BaseRequest;
import com.huawei.wisesecurity.ucs.kms.request.KeyInfo;
import com.huawei.wisesecurity.ucs.kms.request.KmsClientCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsCryptoCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsEcdhCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsKeyCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsPbkdfCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsSignCtx;
import com.huawei.wisesecurity.ucs.kms.request.SignAlgorithm;
import com.huawei.wisesecurity.ucs.kms.util.CacheJsonUtil;
import com.huawei.wisesecurity.ucs.kms.util.KmsKeyUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class KmsClientImpl implements KmsManageClient {
    private static final String TAG = "KmsClientImpl";

    /**
     * Used for record access through SpUtil, for the files directory passed to native init, and
     * for the package name in reports.
     */
    @KfsNotNull
    private Context context;

    /**
     * Prefix of every record key. checkRequest later limits it to at most 64 letters, digits or
     * hyphens, but the constructor only requires it to be non-empty.
     */
    @KfsNotNull
    @KfsNotBlank
    private String caller;

    /**
     * May be empty when an HA capability is supplied instead. The constructor caps it at 100
     * characters, and it is passed along with every onEvent call.
     */
    @KfsNotNull
    @KfsNotBlank
    private String haUrl;

    /**
     * Chosen once by KmsSelector from the client context; reportEvent sends every report through
     * it.
     */
    private KmsHACapability haCapability;

    /**
     * Rejects bad input with error 3001 before any field is set. The checks run in order: null
     * ctx, then null context or empty caller, then neither HA capability nor HA URL, then a URL
     * longer than 100 characters (100 passes, 101 fails).
     */
    public KmsClientImpl(KmsClientCtx clientCtx) throws UcsException {
        if (clientCtx == null) {
            throw new UcsException(3001L,
                    "KmsClient init fail : clientCtx null");
        }
        if (clientCtx.getContext() == null || TextUtils.isEmpty(clientCtx.getCaller())) {
            throw new UcsException(3001L,
                    "KmsClient init fail : param error");
        }
        if (clientCtx.getHaCapability() == null && TextUtils.isEmpty(clientCtx.getHaUrl())) {
            throw new UcsException(3001L,
                    "KmsClient init fail : haCapability and haurl both empty");
        }
        if (!TextUtils.isEmpty(clientCtx.getHaUrl()) && clientCtx.getHaUrl().length() > 100) {
            throw new UcsException(3001L,
                    "KmsClient init fail : haurl size more than 100");
        }

        this.context = clientCtx.getContext();
        this.caller = clientCtx.getCaller();
        this.haUrl = clientCtx.getHaUrl();
        // Selected from the whole client context, so the capability may depend on more than the
        // URL validated above.
        haCapability = KmsSelector.selectHACapability(clientCtx);

        // Native init errors are only logged, so construction still succeeds if the library fails.
        // This is why genSecureRandom and pbkdf call checkNativeLibrary again before using KmsLib.
        initNativeLib();
    }

    /**
     * Builds the record key shared by the caller and its aliases. For example, caller "app-1" and
     * alias "k1" give "app-1_k1".
     */
    private static String getCallerWithAlias(String caller, String alias) {
        return caller + "_" + alias;
    }

    /**
     * Records the raw error code (narrowed to int) and message on the report, then maps the code
     * through a fixed table. For example, 4011 (alias not found) becomes 3103 and 4103 (key
     * exists) becomes 3101. Any code not in the table, such as 4101 from bad JSON or 4003 from
     * ecdh, becomes 3004. The same status is also written to the report.
     */
    private int mapErrorToStatus(UcsException e, BaseReportMsgBuilder reportMsgBuilder) {
        int statusCode;
        reportMsgBuilder.setInnerErrorCode((int) e.getErrorCode()).setErrorMsg(e.getMessage());

        if (4014L == e.getErrorCode()) {
            statusCode = 3001;
        } else if (4103L == e.getErrorCode()) {
            statusCode = 3101;
        } else if (300024L == e.getErrorCode()) {
            statusCode = 3102;
        } else if (4102L == e.getErrorCode()) {
            statusCode = 3104;
        } else if (4011L == e.getErrorCode()) {
            statusCode = 3103;
        } else if (4001L == e.getErrorCode()) {
            statusCode = 3105;
        } else {
            statusCode = 3004;
        }
        reportMsgBuilder.setStatusCode(statusCode);
        return statusCode;
    }

    /**
     * Builds both strategies on each call and returns one. Type 2 gives the Android store, type 1
     * the mbed store, and anything else gives the Android store with the mbed store as its
     * fallback. getKeyInfo and hasKey pass -1 to get that combined store.
     */
    private GenerateKeyStrategy createStore(int type) {
        GenerateKeyStrategy mbedKeyStore = new MbedGenerateKeyStrategy(context);
        GenerateKeyStrategy androidKeyStore = new AndroidGenerateKeyStrategy(context);
        if (2 == type) {
            return androidKeyStore;
        } else if (1 == type) {
            return mbedKeyStore;
        } else {
            // any other type: Android key store backed by the mbed store
            androidKeyStore.setFallback(mbedKeyStore);
            return androidKeyStore;
        }
    }

    /**
     * Requires exactly one of alias and raw key. Both set or both empty throws 4014, which the
     * caller reports as status 3001. Otherwise it returns "alias" or "keys", and callers compare
     * the result by string equality.
     */
    private String resolveCryptoSource(KmsCryptoCtx kmsCryptoCtx) throws UcsException {
        if (!TextUtils.isEmpty(kmsCryptoCtx.getAlias()) && !KmsKeyUtil.isEmptyBytes(kmsCryptoCtx.getKey())) {
            LogUcs.e(TAG, "both alias and key have value.");
            throw new UcsException(4014L, "both alias and key have value");
        }

        if (KmsKeyUtil.isEmptyBytes(kmsCryptoCtx.getKey()) && TextUtils.isEmpty(kmsCryptoCtx.getAlias())) {
            LogUcs.e(TAG, "both alias and key value are none.");
            throw new UcsException(4014L, "both alias and key value are none");
        }

        if (!TextUtils.isEmpty(kmsCryptoCtx.getAlias()) && KmsKeyUtil.isEmptyBytes(kmsCryptoCtx.getKey())) {
            return "alias";
        }

        if (TextUtils.isEmpty(kmsCryptoCtx.getAlias()) && !KmsKeyUtil.isEmptyBytes(kmsCryptoCtx.getKey())) {
            return "keys";
        }

        LogUcs.e(TAG, "One value of key or algorithm is null.");
        throw new UcsException(4014L,
                "One value of key or algorithm is null");
    }

    /**
     * Applies the same one-of-alias-or-key rule to a sign context; sign and verify use it, while
     * hmac inlines an equivalent check.
     */
    private String resolveSignSource(KmsSignCtx kmsSignCtx) throws UcsException {
        if (!TextUtils.isEmpty(kmsSignCtx.getAlias()) && !KmsKeyUtil.isEmptyBytes(kmsSignCtx.getKey())) {
            LogUcs.e(TAG, "both alias and key have value.");
            throw new UcsException(4014L, "both alias and key have value");
        }

        if (KmsKeyUtil.isEmptyBytes(kmsSignCtx.getKey()) && TextUtils.isEmpty(kmsSignCtx.getAlias())) {
            LogUcs.e(TAG, "both alias and key value are none.");
            throw new UcsException(4014L, "both alias and key value are none");
        }

        if (!TextUtils.isEmpty(kmsSignCtx.getAlias()) && KmsKeyUtil.isEmptyBytes(kmsSignCtx.getKey())) {
            return "alias";
        }

        if (TextUtils.isEmpty(kmsSignCtx.getAlias()) && !KmsKeyUtil.isEmptyBytes(kmsSignCtx.getKey())) {
            return "keys";
        }

        LogUcs.e(TAG, "One value of key or algorithm is null.");
        throw new UcsException(4014L,
                "One value of key or algorithm is null");
    }

    /**
     * Initialises the native library with the canonical path of the app files directory and the
     * caller. A failure from getCanonicalPath is caught along with UcsException.
     */
    private void initNativeLib() {
        try {
            KmsLib.checkNativeLibrary();
            KmsLib.init(context.getFilesDir().getCanonicalPath(), caller);
        } catch (UcsException | IOException e) {
            LogUcs.e(TAG, "Init component error. {0}", e.getMessage());
        }
    }

    /**
     * Adds caller, package name and SDK version before sending. Any Throwable is caught and
     * logged, including a failing cast or capability, so reporting can never replace the result or
     * the exception of the API call that runs it in its finally block.
     */
    private void reportEvent(BaseReportMsgBuilder baseReportMsgBuilder) {
        try {
            CallerReportMsgBuilder callerReport = (CallerReportMsgBuilder) baseReportMsgBuilder;
            callerReport.setCaller(caller)
                    .setPackageName(context.getPackageName())
                    .setVersion("1.0.3.321");

            haCapability.onEvent(context, baseReportMsgBuilder.getEventId(), baseReportMsgBuilder.setCostTime(), haUrl);
        } catch (Throwable e) {
            LogUcs.i(TAG, "onEvent Exception get exception : " + e.getMessage());
        }
    }

    /**
     * Runs annotation validation first (failures become 4014), then the request's own checkParam,
     * whose exceptions pass through unchanged, and finally the caller rules. An empty caller, one
     * longer than 64 characters, or one with characters other than letters, digits and '-' all
     * give 4014, which is reported as 3001.
     */
    private void checkRequest(BaseRequest request) throws UcsException {
        try {
            KfsValidator.validate(request);
        } catch (KfsValidationException e) {
            String message = "Check request param error. " + e.getMessage();
            LogUcs.e(TAG, message);
            throw new UcsException(4014L, message);
        }

        request.checkParam();

        if (TextUtils.isEmpty(caller) || caller.length() > 64) {
            LogUcs.e(TAG, "caller is empty or size more than 64");
            throw new UcsException(4014L,
                    "caller is empty or size more than 64");
        } else {
            if (!StringUtil.isLetterDigitHyphens(caller)) {
                throw new UcsException(4014L,
                        "The caller is empty or contains special characters other than "
                                + "digits or letters or '-'.");
            }
        }
    }

    /**
     * Deletes the mbed key first and only logs if that fails, so the record is removed either way
     * and the alias then reads as absent to every operation that checks the record.
     */
    private void removeKeyData(String caller, String alias) {
        try {
            new MbedKeyService().removeKey(alias, context, caller);
        } catch (UcsException e) {
            LogUcs.e(TAG, "clear mbedKey error " + e.getMessage());
        }

        SpUtil.remove(getCallerWithAlias(caller, alias), context);
    }

    /**
     * A missing key yields "" through optString rather than an exception. Malformed JSON throws
     * 4101, which mapErrorToStatus reports as 3004.
     */
    private String getJsonValue(String json, String key) throws UcsException {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.optString(key);
        } catch (JSONException e) {
            throw new UcsException(4101L, "Get value error. " + e.getMessage());
        }
    }

    @Override
    public byte[] decrypt(KmsCryptoCtx kmsCryptoCtx, String transId) throws UcsException {
        LogUcs.i(TAG, "Start to decrypt.");
        // The report is built before validation, so rejected requests are still reported with
        // their transId and call time.
        BaseReportMsgBuilder reportMsgBuilder = new CallerReportMsgBuilder()
                .setTransId(transId)
                .setApiName("kms.decrypt")
                .setCallTime();
        byte[] decryptData;
        try {
            checkRequest(kmsCryptoCtx);
            // "keys" means raw key bytes, which SoftwareKeyService uses directly without any
            // stored record; "alias" means the stored record decides the backend.
            String source = resolveCryptoSource(kmsCryptoCtx);
            if ("keys".equals(source)) {
                SoftwareKeyService softwareKeyService = new SoftwareKeyService();
                decryptData = softwareKeyService.decrypt(kmsCryptoCtx, context, caller);
            } else {
                // An empty record means no key was generated for this caller and alias, giving
                // 4011 and status 3103.
                String json = SpUtil.getString(getCallerWithAlias(caller, kmsCryptoCtx.getAlias()), "", context);
                if (TextUtils.isEmpty(json)) {
                    throw new UcsException(4011L, "decrypt error. Can not find alias.");
                } else {
                    String storeType = getJsonValue(json, "storeType");
                    // The storeType string written at key creation picks the backend, so keys made
                    // in different stores decrypt through the same call.
                    KeyService keyService = KeyServiceFactory.getStore(storeType);
                    decryptData = keyService.decrypt(kmsCryptoCtx, context, caller);
                }
            }
            reportMsgBuilder.setStatusCode(0);
            LogUcs.i(TAG, "End to decrypt.");
        } catch (UcsException e) {
            LogUcs.e(TAG, "decrypt UcsException, errorCode： {0}, message: {1}.",
                    e.getErrorCode(), e.getMessage());
            // 300024 from a store clears the mbed key and record before rethrowing, so a later
            // hasKey reports false and generateKey can create the alias again.
            if (300024L == e.getErrorCode()) {
                removeKeyData(caller, kmsCryptoCtx.getAlias());
            }
            // The rethrown exception carries the mapped status as its code; the original code
            // survives only as the report's inner error code.
            int status = mapErrorToStatus(e, reportMsgBuilder);
            throw new UcsException(status, e.getMessage());
        } finally {
            reportEvent(reportMsgBuilder);
        }
        return decryptData;
    }

    @Override
    public byte[] ecdh(KmsEcdhCtx kmsEcdhCtx, String transId) throws UcsException {
        LogUcs.i(TAG, "Start to ecdh.");
        BaseReportMsgBuilder reportMsgBuilder = new CallerReportMsgBuilder()
                .setTransId(transId)
                .setApiName("kms.ecdh")
                .setCallTime();

        byte[] pubKeyData;
        try {
            checkRequest(kmsEcdhCtx);
            // The source alias must already have a record; otherwise 4011 is thrown, reported as
            // 3103.
            String json = SpUtil.getString(getCallerWithAlias(caller, kmsEcdhCtx.getAlias()), "", context);
            if (TextUtils.isEmpty(json)) {
                throw new UcsException(4011L, "ecdh error. Key is null. ");
            }
            // The target alias must be unused; 4003 is not in the status table, so it is reported
            // as 3004.
            if (!TextUtils.isEmpty(SpUtil.getString(getCallerWithAlias(caller, kmsEcdhCtx.getNewAlias()), "", context))) {
                throw new UcsException(4003L, "ecdh error. new alias already exists.");
            }

            String storeType = getJsonValue(json, "storeType");
            KeyService keyService = KeyServiceFactory.getStore(storeType);
            // The derivation runs before anything is written, so a failed ecdh leaves no record
            // for the new alias.
            pubKeyData = keyService.ecdh(kmsEcdhCtx, context, caller);

            // save newAlias.
            if (!TextUtils.isEmpty(kmsEcdhCtx.getNewAlias())) {
                // The new record always has storeType "mbed" and takes its algorithm from the
                // context, so later calls on the new alias go to the mbed-backed service.
                String jsonInfo = CacheJsonUtil.buildCacheJson("mbed", kmsEcdhCtx.innerGetKeyAlgorithm());
                SpUtil.putString(getCallerWithAlias(caller, kmsEcdhCtx.getNewAlias()), jsonInfo, context);
            }

            reportMsgBuilder.setStatusCode(0);
            LogUcs.i(TAG, "End to ecdh.");
        } catch (UcsException e) {
            LogUcs.e(TAG, "ecdh UcsException, errorCode： {0}, message: {1}.",
                    e.getErrorCode(), e.getMessage());
            if (300024L == e.getErrorCode()) {
                removeKeyData(caller, kmsEcdhCtx.getAlias());
            }
            int status = mapErrorToStatus(e, reportMsgBuilder);
            throw new UcsException(status, e.getMessage());
        } finally {
            reportEvent(reportMsgBuilder);
        }
        return pubKeyData;
    }

    @Override
    public byte[] encrypt(KmsCryptoCtx kmsCryptoCtx, String transId) throws UcsException {
        LogUcs.i(TAG, "Start to encrypt.");
        BaseReportMsgBuilder reportMsgBuilder = new CallerReportMsgBuilder()
                .setTransId(transId)
                .setApiName("kms.encrypt")
                .setCallTime();
        byte[] encryptedData;

        try {
            checkRequest(kmsCryptoCtx);
            String source = resolveCryptoSource(kmsCryptoCtx);
            if ("keys".equals(source)) {
                SoftwareKeyService softwareKeyService = new SoftwareKeyService();
                encryptedData = softwareKeyService.encrypt(kmsCryptoCtx, context, caller);
            } else {
                String json = SpUtil.getString(getCallerWithAlias(caller, kmsCryptoCtx.getAlias()), "", context);
                if (TextUtils.isEmpty(json)) {
                    throw new UcsException(4011L, "encrypt error. Can not find alias.");
                } else {
                    String storeType = getJsonValue(json, "storeType");
                    KeyService keyService = KeyServiceFactory.getStore(storeType);
                    encryptedData = keyService.encrypt(kmsCryptoCtx, context, caller);
                }
            }
            reportMsgBuilder.setStatusCode(0);
            LogUcs.i(TAG, "End to encrypt.");
        } catch (UcsException e) {
            LogUcs.e(TAG, "encrypt UcsException, errorCode： {0}, message: {1}.",
                    e.getErrorCode(), e.getMessage());
            if (300024L == e.getErrorCode()) {
                removeKeyData(caller, kmsCryptoCtx.getAlias());
            }
            int status = mapErrorToStatus(e, reportMsgBuilder);
            throw new UcsException(status, e.getMessage());
        } finally {
            reportEvent(reportMsgBuilder);
        }
        return encryptedData;
    }

    @Override
    public byte[] genSecureRandom(int length, String transId) throws UcsException {
        LogUcs.i(TAG, "Start to getRandom.");
        BaseReportMsgBuilder reportMsgBuilder = new CallerReportMsgBuilder()
                .setTransId(transId)
                .setApiName("kms.getRandom")
                .setCallTime();
        byte[] random;
        try {
            // Only negative lengths are rejected here; 0 is passed through to the native call.
            if (length < 0) {
                throw new UcsException(4014L, "length less than 0.");
            }

            // Rechecked here because native init errors in the constructor were only logged.
            KmsLib.checkNativeLibrary();
            random = KmsLib.getRandom(length);
            reportMsgBuilder.setStatusCode(0);
            LogUcs.i(TAG, "End to getRandom.");
        } catch (UcsException e) {
            LogUcs.e(TAG, "getRandom UcsException, errorCode： {0}, message: {1}.",
                    e.getErrorCode(), e.getMessage());
            int status = mapErrorToStatus(e, reportMsgBuilder);
            throw new UcsException(status, e.getMessage());
        } finally {
            reportEvent(reportMsgBuilder);
        }
        return random;
    }

    @Override
    public void generateKey(KmsKeyCtx kmsKeyCtx, String transId) throws UcsException {
        LogUcs.i(TAG, "Start to generate key.");
        BaseReportMsgBuilder reportMsgBuilder = new CallerReportMsgBuilder()
                .setTransId(transId)
                .setApiName("kms.generateKey")
                .setCallTime();

        try {
            checkRequest(kmsKeyCtx);
            // An existing record blocks creation with 4103, reported as 3101. Unlike the other
            // alias operations, generateKey does no 300024 cleanup.
            if (!SpUtil.isEmpty(getCallerWithAlias(caller, kmsKeyCtx.getAlias()), context)) {
                LogUcs.i(TAG, "The key already exists. Do not create it again.");
                throw new UcsException(4103L,
                        "The key already exists. Do not create it again. alias：" + kmsKeyCtx.getAlias());
            } else {
                // The request's store type picks the backend: 1 gives mbed, 2 gives the Android
                // store, and any other value gives the Android store with an mbed fallback.
                GenerateKeyStrategy keyStore = createStore(kmsKeyCtx.getStoreType());
                keyStore.generateKey(kmsKeyCtx, caller);
            }
            reportMsgBuilder.setStatusCode(0);
            LogUcs.i(TAG, "End to generate key.");
        } catch (UcsException e) {
            LogUcs.i(TAG, "generateKey UcsException, errorCode： {0}, message: {1}.",
                    e.getErrorCode(), e.getMessage());
            int status = mapErrorToStatus(e, reportMsgBuilder);
            throw new UcsException(status, e.getMessage());
        } finally {
            reportEvent(reportMsgBuilder);
        }
    }

    @Override
    public KeyInfo getKeyInfo(String alias, String transId) throws UcsException {
        LogUcs.i(TAG, "Start to get keyInfo.");
        BaseReportMsgBuilder reportMsgBuilder = new CallerReportMsgBuilder()
                .setTransId(transId)
                .setApiName("kms.getKeyInfo")
                .setCallTime();
        KeyInfo keyInfo;
        try {
            // This method takes no request object and skips checkRequest, so it checks the caller
            // and the alias itself; both checks give 4014, reported as 3001.
            if (!StringUtil.isLetterDigitHyphens(caller)) {
                throw new UcsException(4014L,
                        "The caller is empty or contains special characters other than "
                                + "digits or letters or '-'.");
            }
            if (!StringUtil.isLetterDigitHyphens(alias)) {
                throw new UcsException(4014L,
                        "The alias is empty or contains special characters other than "
                                + "digits or letters or '-'.");
            }

            // The combined Android-plus-mbed store is used because the alias's backend is not read
            // from its record here.
            GenerateKeyStrategy keyStore = createStore(-1); // unknown type
            keyInfo = keyStore.getKey(alias, caller);
            reportMsgBuilder.setStatusCode(0);
            LogUcs.i(TAG, "End to get keyInfo.");
        } catch (UcsException e) {
            LogUcs.i(TAG, "getKeyInfo UcsException, errorCode： {0}, message: {1}.",
                    e.getErrorCode(), e.getMessage());
            // Same cleanup as the other alias operations: a 300024 from the store deletes the
            // stale key data.
            if (300024L == e.getErrorCode()) {
                removeKeyData(caller, alias);
            }
            int status = mapErrorToStatus(e, reportMsgBuilder);
            throw new UcsException(status, e.getMessage());
        } finally {
            reportEvent(reportMsgBuilder);
        }
        return keyInfo;
    }

    @Override
    public byte[] getPublicKey(String alias, String transId) throws UcsException {
        LogUcs.i(TAG, "Start to getPublicKey.");
        BaseReportMsgBuilder reportMsgBuilder = new CallerReportMsgBuilder()
                .setTransId(transId)
                .setApiName("kms.getPublicKey")
                .setCallTime();

        byte[] pubKeyData;
        try {
            // Only the alias is validated here; the caller is not rechecked.
            if (!StringUtil.isLetterDigitHyphens(alias)) {
                throw new UcsException(4014L,
                        "The alias contains special characters other than digits or letters or '-'.");
            }

            String json = SpUtil.getString(getCallerWithAlias(caller, alias), "", context);
            if (TextUtils.isEmpty(json)) {
                throw new UcsException(4011L, "Get publicKey error. Can not find alias.");
            } else {
                // The stored keyType must be an EC NIST P algorithm id; any other type throws
                // 4001, reported as 3105.
                String keyType = getJsonValue(json, "keyType");
                int type = Integer.parseInt(keyType);
                if (!KeyAlgorithmIds.ecNistPIds.contains(type)) {
                    throw new UcsException(4001L,
                            "Get publicKey error. UnSupported alg.");
                }

                String storeType = getJsonValue(json, "storeType");
                KeyService keyService = KeyServiceFactory.getStore(storeType);
                pubKeyData = keyService.getPublicKey(alias, context, caller);
            }

            reportMsgBuilder.setStatusCode(0);
            LogUcs.i(TAG, "End to getPublicKey.");
        } catch (UcsException e) {
            LogUcs.e(TAG, "getPublicKey UcsException, errorCode： {0}, message: {1}.",
                    e.getErrorCode(), e.getMessage());
            if (300024L == e.getErrorCode()) {
                removeKeyData(caller, alias);
            }
            int status = mapErrorToStatus(e, reportMsgBuilder);
            throw new UcsException(status, e.getMessage());
        } finally {
            reportEvent(reportMsgBuilder);
        }
        return pubKeyData;
    }

    /**
     * Never throws UcsException: any such failure, including an invalid alias, returns false after
     * being mapped for the report.
     */
    @Override
    public boolean hasKey(String alias, String transId) {
        LogUcs.i(TAG, "Start to hasKey.");
        BaseReportMsgBuilder reportMsgBuilder = new CallerReportMsgBuilder()
                .setTransId(transId)
                .setApiName("kms.hasKey")
                .setCallTime();
        try {
            if (!StringUtil.isLetterDigitHyphens(alias)) {
                throw new UcsException(4014L,
                        "The alias contains special characters other than digits or letters or '-'.");
            }
            GenerateKeyStrategy keyStore = createStore(-1); // unknown type
            // The store lookup is a probe whose result is discarded. The method returns true only
            // when this lookup succeeds and the caller's record for the alias also exists.
            keyStore.getKey(alias, caller);
            reportMsgBuilder.setStatusCode(0);
            LogUcs.i(TAG, "End to hasKey.");
            return !SpUtil.isEmpty(getCallerWithAlias(caller, alias), context);
        } catch (UcsException e) {
            LogUcs.e(TAG, "hasKey UcsException, errorCode： {0}, message: {1}.",
                    e.getErrorCode(), e.getMessage());
            // The mapped status is used only to fill the report; it is not returned or thrown.
            mapErrorToStatus(e, reportMsgBuilder);
            if (300024L == e.getErrorCode()) {
                removeKeyData(caller, alias);
            }
            return false;
        } finally {
            reportEvent(reportMsgBuilder);
        }
    }

    @Override
    public byte[] hmac(KmsSignCtx kmsSignCtx, String transId) throws UcsException {
        LogUcs.i(TAG, "Start to hmac.");
        BaseReportMsgBuilder reportMsgBuilder = new CallerReportMsgBuilder()
                .setTransId(transId)
                .setApiName("kms.hmac")
                .setCallTime();
        byte[] hmacData;

        try {
            checkRequest(kmsSignCtx);
            // Chooses the software path only when the key is non-empty and the alias is empty. In
            // every other case the inner test rejects both-set (alias "a", key present) and
            // neither-set (alias "", key empty) with 4014, leaving alias-only for the stored-key
            // path.
            if (KmsKeyUtil.isEmptyBytes(kmsSignCtx.getKey()) || !TextUtils.isEmpty(kmsSignCtx.getAlias())) {
                if (TextUtils.isEmpty(kmsSignCtx.getAlias()) || !KmsKeyUtil.isEmptyBytes(kmsSignCtx.getKey())) {
                    LogUcs.e(TAG, "both alias and key have value or null.");
                    throw new UcsException(4014L, "both alias and key have value or null");
                } else {
                    String json = SpUtil.getString(getCallerWithAlias(caller, kmsSignCtx.getAlias()), "", context);
                    if (TextUtils.isEmpty(json)) {
                        throw new UcsException(4011L, "hmac error. Can not find alias.");
                    } else {
                        String storeType = getJsonValue(json, "storeType");
                        KeyService keyService = KeyServiceFactory.getStore(storeType);
                        hmacData = keyService.hmac(kmsSignCtx, context, caller);
                    }
                }
            } else {
                SoftwareKeyService softwareKeyService = new SoftwareKeyService();
                hmacData = softwareKeyService.hmac(kmsSignCtx, context, caller);
            }

            reportMsgBuilder.setStatusCode(0);
            LogUcs.i(TAG, "End to hmac.");
        } catch (UcsException e) {
            LogUcs.e(TAG, "hmac UcsException, errorCode： {0}, message: {1}.",
                    e.getErrorCode(), e.getMessage());
            if (300024L == e.getErrorCode()) {
                removeKeyData(caller, kmsSignCtx.getAlias());
            }
            int status = mapErrorToStatus(e, reportMsgBuilder);
            throw new UcsException(status, e.getMessage());
        } finally {
            reportEvent(reportMsgBuilder);
        }
        return hmacData;
    }

    @Override
    public byte[] pbkdf(KmsPbkdfCtx kmsPbkdfCtx, String transId) throws UcsException {
        LogUcs.i(TAG, "Start to pbkdf.");
        BaseReportMsgBuilder reportMsgBuilder = new CallerReportMsgBuilder()
                .setTransId(transId)
                .setApiName("kms.pbkdf")
                .setCallTime();
        byte[] pbkdfData;

        try {
            checkRequest(kmsPbkdfCtx);
            // pbkdf works only on the request's inputs, so there is no record lookup and no 300024
            // cleanup.
            KmsLib.checkNativeLibrary();
            pbkdfData = KmsLib.pbkdf(kmsPbkdfCtx.getSrcData(), kmsPbkdfCtx.getSalt(), kmsPbkdfCtx.getKeyLength(),
                    kmsPbkdfCtx.getIterationCount(), kmsPbkdfCtx.getPbkdfMdType());
            reportMsgBuilder.setStatusCode(0);
            LogUcs.i(TAG, "End to pbkdf.");
        } catch (UcsException e) {
            LogUcs.e(TAG, "pbkdf UcsException, errorCode： {0}, message: {1}.",
                    e.getErrorCode(), e.getMessage());
            int status = mapErrorToStatus(e, reportMsgBuilder);
            throw new UcsException(status, e.getMessage());
        } finally {
            reportEvent(reportMsgBuilder);
        }
        return pbkdfData;
    }

    @Override
    public void removeKey(String alias, String transId) throws UcsException {
        LogUcs.i(TAG, "Start to remove Key.");
        BaseReportMsgBuilder reportMsgBuilder = new CallerReportMsgBuilder()
                .setTransId(transId)
                .setApiName("kms.removeKey")
                .setCallTime();

        try {
            if (!StringUtil.isLetterDigitHyphens(alias)) {
                throw new UcsException(4014L,
                        "The alias contains special characters other than digits or letters or '-'.");
            }

            // A missing record is reported as 4011 (status 3103) rather than treated as already
            // removed.
            String json = SpUtil.getString(getCallerWithAlias(caller, alias), "", context);
            if (TextUtils.isEmpty(json)) {
                throw new UcsException(4011L, "Remove key error. Can not find alias.");
            } else {
                String storeType = getJsonValue(json, "storeType");
                KeyService keyService = KeyServiceFactory.getStore(storeType);
                // Deletion is delegated to the backend named in the record's storeType.
                keyService.removeKey(alias, context, caller);
            }
            reportMsgBuilder.setStatusCode(0);
            LogUcs.i(TAG, "End to remove Key.");
        } catch (UcsException e) {
            LogUcs.e(TAG, "removeKey UcsException, errorCode： {0}, message: {1}.",
                    e.getErrorCode(), e.getMessage());
            int status = mapErrorToStatus(e, reportMsgBuilder);
            throw new UcsException(status, e.getMessage());
        } finally {
            reportEvent(reportMsgBuilder);
        }
    }

    @Override
    public byte[] sign(KmsSignCtx kmsSignCtx, String transId) throws UcsException {
        LogUcs.i(TAG, "Start to sign.");
        BaseReportMsgBuilder reportMsgBuilder = new CallerReportMsgBuilder()
                .setTransId(transId)
                .setApiName("kms.sign")
                .setCallTime();
        byte[] signData;

        try {
            checkRequest(kmsSignCtx);
            // Raw-key requests use SoftwareKeyService and skip the algorithm checks below, which
            // apply only to stored keys.
            String source = resolveSignSource(kmsSignCtx);
            if ("keys".equals(source)) {
                SoftwareKeyService softwareKeyService = new SoftwareKeyService();
                signData = softwareKeyService.sign2(kmsSignCtx, context, caller);
            } else {
                String json = SpUtil.getString(getCallerWithAlias(caller, kmsSignCtx.getAlias()), "", context);
                if (TextUtils.isEmpty(json)) {
                    throw new UcsException(4011L, "Sign data error. Key is null. ");
                }

                // Stored keys sign only with SHA256_WITH_ECDSA; any other signAlg throws 4001,
                // reported as 3105.
                if (SignAlgorithm.SHA256_WITH_ECDSA.getAlgIndex() != kmsSignCtx.getSignAlg()) {
                    throw new UcsException(4001L, "Unsupported sign alg.");
                }

                int type;
                // A record without keyType gives "" from getJsonValue, and parseInt then throws
                // NumberFormatException, which becomes 4001.
                try {
                    String algorithm = getJsonValue(json, "keyType");
                    type = Integer.parseInt(algorithm);
                } catch (NumberFormatException e) {
                    throw new UcsException(4001L, "algorithm not found.");
                }
                // The stored key's type must be in KeyService.supportedKeyAlgs; otherwise 4001 is
                // thrown, reported as 3105.
                if (!KeyService.supportedKeyAlgs.contains(type)) {
                    LogUcs.e(TAG, "sign key algorithm ({0}) not support.", type);
                    throw new UcsException(4001L, "sign key algorithm not support");
                }

                String storeType = getJsonValue(json, "storeType");
                KeyService keyService = KeyServiceFactory.getStore(storeType);
                signData = keyService.sign2(kmsSignCtx, context, caller);
            }

            reportMsgBuilder.setStatusCode(0);
            LogUcs.i(TAG, "End to sign.");
        } catch (UcsException e) {
            LogUcs.e(TAG, "sign UcsException, errorCode： {0}, message: {1}.",
                    e.getErrorCode(), e.getMessage());
            if (300024L == e.getErrorCode()) {
                removeKeyData(caller, kmsSignCtx.getAlias());
            }
            int status = mapErrorToStatus(e, reportMsgBuilder);
            throw new UcsException(status, e.getMessage());
        } finally {
            reportEvent(reportMsgBuilder);
        }
        return signData;
    }

    @Override
    public boolean verify(KmsSignCtx kmsSignCtx, String transId) throws UcsException {
        LogUcs.i(TAG, "Start to verify.");
        BaseReportMsgBuilder reportMsgBuilder = new CallerReportMsgBuilder()
                .setTransId(transId)
                .setApiName("kms.verify")
                .setCallTime();
        boolean verifyResult;
        // Set while getPublicKey runs. That call already mapped its error to a public status and
        // reported its own event, so mapping it again would corrupt it. For example, a missing
        // alias gives 3103, which is not in the table and would become 3004.
        boolean statusAlreadyMapped = false;

        try {
            checkRequest(kmsSignCtx);
            String source = resolveSignSource(kmsSignCtx);
            SoftwareKeyService softwareKeyService;
            if ("keys".equals(source)) {
                softwareKeyService = new SoftwareKeyService();
            } else {
                String json = SpUtil.getString(getCallerWithAlias(caller, kmsSignCtx.getAlias()), "", context);
                if (TextUtils.isEmpty(json)) {
                    throw new UcsException(4011L, "verify error. Can not find alias.");
                }

                int type;
                try {
                    String algorithm = getJsonValue(json, "keyType");
                    type = Integer.parseInt(algorithm);
                } catch (NumberFormatException e) {
                    throw new UcsException(4001L, "algorithm not found.");
                }
                if (!KeyService.supportedKeyAlgs.contains(type)) {
                    LogUcs.e(TAG, "sign key algorithm ({0}) not support.", type);
                    throw new UcsException(4001L, "sign key algorithm not support");
                }

                statusAlreadyMapped = true;
                // The nested public call sends its own kms.getPublicKey report, so one alias-based
                // verify produces two events.
                kmsSignCtx.setKey(getPublicKey(kmsSignCtx.getAlias(), transId));
                statusAlreadyMapped = false;
                // Clearing the alias after setting the key turns the caller's context into a
                // raw-key request for verify2. The passed-in context object stays changed after
                // this method returns.
                kmsSignCtx.setAlias("");
                softwareKeyService = new SoftwareKeyService();
            }

            verifyResult = softwareKeyService.verify2(kmsSignCtx);
            reportMsgBuilder.setStatusCode(0);
            LogUcs.i(TAG, "End to verify.");
        } catch (UcsException e) {
            LogUcs.e(TAG, "verify UcsException, errorCode： {0}, message: {1}.",
                    e.getErrorCode(), e.getMessage());
            // Rethrows the already-mapped exception unchanged and reports its code as this call's
            // status.
            if (statusAlreadyMapped) {
                reportMsgBuilder.setStatusCode((int) e.getErrorCode());
                throw e;
            }
            // Errors raised before or after the public-key fetch are mapped normally; verify
            // itself does no 300024 cleanup.
            int status = mapErrorToStatus(e, reportMsgBuilder);
            throw new UcsException(status, e.getMessage());
        } finally {
            reportEvent(reportMsgBuilder);
        }
        return verifyResult;
    }
}
