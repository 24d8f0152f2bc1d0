/*
 * Manages one device key pair, kept under a fixed alias in the KMS client, and binds
 * caller-supplied user info strings to it so that a login request can be built: Base64 of a JSON
 * object holding a timestamp, its ECDSA signature and the bound user info. Key creation, deletion,
 * lookup and public-key export go through kmsClient. Bindings are stored through SpUtil with the
 * app Context, under keys that share one prefix and may end with the SHA-256 hex of a subAppId.
 * Callers are expected to run generateKeyPair, then bindUser, then generateLoginRequest, and each
 * step fails if the earlier state is missing. Every public method fills a report message and sends
 * it through reportEvent in a finally block, whatever the outcome.
 */
package com.huawei.wisesecurity.ucs_sms;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.huawei.wisesecurity.kfs.crypto.digest.DigestAlg;
import com.huawei.wisesecurity.kfs.crypto.digest.KfsDigest;
import com.huawei.wisesecurity.kfs.exception.CryptoException;
import com.huawei.wisesecurity.kfs.exception.KfsValidationException;
import com.huawei.wisesecurity.kfs.ha.message.BaseReportMsgBuilder;
import com.huawei.wisesecurity.kfs.validation.KfsValidator;
import com.huawei.wisesecurity.kfs.validation.constrains.KfsNotBlank;
import com.huawei.wisesecurity.kfs.validation.constrains.KfsNotNull;
import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.common.log.LogUcs;
import com.huawei.wisesecurity.ucs.common.report.ReportOption;
import com.huawei.wisesecurity.ucs.common.utils.SpUtil;
import com.huawei.wisesecurity.ucs.common.utils.StringUtil;
import com.huawei.wisesecurity.ucs.kms.KmsManage;
import com.huawei.wisesecurity.ucs.kms.KmsManageClient;
import com.huawei.wisesecurity.ucs.kms.outer.KmsHACapability;
import com.huawei.wisesecurity.ucs.kms.request.KeyAlgorithm;
import com.huawei.wisesecurity.ucs.kms.request.KmsClientCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsKeyCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsSignCtx;
import com.huawei.wisesecurity.ucs.kms.request.SignAlgorithm;
import com.huawei.wisesecurity.ucs.sms.SmsClient;
import com.huawei.wisesecurity.ucs.sms.outer.SmsHACapability;
import com.huawei.wisesecurity.ucs.sms.outer.SmsSelector;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsClientImpl implements SmsClient {
    /*
     * Log打印Tag
     */
    private static final String TAG_LOG = "SmsClientImpl";

    /*
     * DC上报错误码
     */
    private static final long ERROR_DC_GENERATE_KEY = 4001L;
    private static final long ERROR_DC_REMOVE_KEY = 4002L;
    private static final long ERROR_DC_GET_PUBLIC_KEY = 4003L;
    private static final long ERROR_DC_BIND_USER = 4004L;
    private static final long ERROR_DC_GENERATE_LOGIN_REQUEST = 4005L;
    /**
     * These codes are thrown by precondition checks inside the public methods, but each method's
     * catch block rethrows with its own code and keeps only the message. For example, an empty
     * userinfo raises 4007 inside bindUser, and the caller receives 4004.
     */
    private static final long ERROR_DC_NO_USER = 4006L;
    private static final long ERROR_DC_NO_USERINFO = 4007L;
    private static final long ERROR_DC_NO_KEY = 4008L;
    private static final long ERROR_DC_NO_SUBAPPID = 4009L;

    /**
     * API names put into each report message, one per public operation; the subAppId overloads
     * have their own names.
     */
    private static final String ATAG_BIND_USER = "sms.bindUser";
    private static final String ATAG_BIND_USER_SUBAPPID = "sms.bindUser subAppId";
    private static final String ATAG_DELETE_KEY_PAIR = "sms.deleteKeyPair";
    private static final String ATAG_GENERATE_KEY_PAIR = "sms.generateKeyPair";
    private static final String ATAG_GENERATE_LOGIN_REQUEST = "sms.generateLoginRequest";
    private static final String ATAG_GENERATE_LOGIN_REQUEST_SUBAPPID = "sms.generateLoginRequest subAppId";
    private static final String ATAG_CERTIFICATE = "sms.getPublicKey";
    private static final String ATAG_HAS_KEY_PAIR = "sms.hasKeyPair";
    private static final String ATAG_IS_USER_BOUND = "sms.isUserBound";
    private static final String ATAG_IS_USER_BOUND_SUBAPPID = "sms.isUserBound subAppId";

    /**
     * Plain binding key is TAG_SUBAPPID + TAG_USERINFO; per-subAppId bindings append
     * sha256Hex(subAppId), so every binding key starts with the same prefix, which deleteKeyPair
     * relies on.
     */
    private static final String TAG_USERINFO = "_sms_userinfo";

    /**
     * Single KMS alias for the key pair; plain and per-subAppId bindings all sign with this one
     * key.
     */
    private static final String TAG_KEY = "SmsClientImpl-smskey";

    /**
     * Passed as the caller on every KmsClientCtx and used as the first part of every binding key.
     */
    private static final String TAG_SUBAPPID = "hw-aucs";

    /**
     * Checked by KfsValidator.validate in the first constructor only; the second constructor
     * leaves it null, so reports then carry a null haUrl.
     */
    @KfsNotBlank
    @KfsNotNull
    public String haUrl;

    @KfsNotNull
    public Context context;

    /**
     * Created once in a constructor and used for every key operation under TAG_KEY.
     */
    public KmsManageClient kmsClient;

    /**
     * Receives every report built by the public methods, through reportEvent.
     */
    public SmsHACapability haCapability;

    /**
     * Validates the annotated fields, then builds the KMS client and report capability from haUrl
     * and reportOption.
     */
    public SmsClientImpl(Context context, String haUrl, ReportOption reportOption) throws UcsException {
        this.context = context;
        this.haUrl = haUrl;
        try {
            // Runs after the fields are assigned, because the validator reads the annotations on
            // this object; a null context or blank haUrl becomes UcsException 1001.
            KfsValidator.validate(this);
        } catch (KfsValidationException e) {
            throw new UcsException(1001L, "SmsClient init fail : " + e.getMessage());
        }

        LogUcs.i(TAG_LOG, "caller is {0}. haUrl is {1}", TAG_SUBAPPID, haUrl);

        KmsClientCtx clientCtx = new KmsClientCtx();
        clientCtx.setCaller(TAG_SUBAPPID);
        clientCtx.setHaUrl(haUrl);
        clientCtx.setContext(context);
        clientCtx.setReportOption(reportOption);

        kmsClient = KmsManage.getClient(clientCtx);

        // No capability is supplied here, so selection is driven by reportOption and haUrl.
        haCapability = SmsSelector.selectHACapability(null, reportOption, haUrl);
    }

    /**
     * Takes ready-made report capabilities instead of a URL; any null argument fails with 1001
     * before anything is built, and reporting is fixed to REPORT_NORMAL.
     */
    public SmsClientImpl(Context context, KmsHACapability kmsHACapability, SmsHACapability smsHACapability)
            throws UcsException {
        if (context == null || kmsHACapability == null || smsHACapability == null) {
            throw new UcsException(1001L, "SmsClient init fail : param error");
        }

        this.context = context;

        KmsClientCtx clientCtx = new KmsClientCtx();
        clientCtx.setCaller(TAG_SUBAPPID);
        clientCtx.setHaCapability(kmsHACapability);
        clientCtx.setContext(context);
        clientCtx.setReportOption(ReportOption.REPORT_NORMAL);

        kmsClient = KmsManage.getClient(clientCtx);

        haCapability = SmsSelector.selectHACapability(smsHACapability, ReportOption.REPORT_NORMAL, null);

        LogUcs.i(TAG_LOG, "caller is {0}", TAG_SUBAPPID);
    }

    /**
     * Returns the hex form of the SHA-256 digest of text; the 32-byte digest gives 64 hex
     * characters, which become the per-subAppId suffix of binding keys. A CryptoException is
     * rethrown as UcsException 4010.
     */
    public static String sha256Hex(String text) throws UcsException {
        try {
            return KfsDigest.getDigestHandler(DigestAlg.SHA256).from(text).digestHex();
        } catch (CryptoException e) {
            throw new UcsException(4010L, e.getMessage());
        }
    }

    /**
     * Stamps package name and version on the builder and hands it to the capability. Any Throwable
     * is caught and only logged, so reporting can never replace the result or exception of the
     * calling operation.
     */
    public final void reportEvent(BaseReportMsgBuilder builder, SmsHACapability haCapability, String haUrl) {
        try {
            builder.setPackageName(context.getPackageName()).setVersion("1.0.3.321");
            // setCostTime is called here, at the end, after the builder received setCallTime when
            // the operation began.
            haCapability.onEvent(context, builder.getEventId(), builder.setCostTime(), haUrl);
        } catch (Throwable throwable) {
            LogUcs.i(TAG_LOG, "onEvent Exception get exception : " + throwable.getMessage());
        }
    }

    @Override
    public void bindUser(String userinfo) throws UcsException {
        LogUcs.i(TAG_LOG, "bindUser start");
        BaseReportMsgBuilder msgBuilder = new SmsReportMsgBuilder().setApiName(ATAG_BIND_USER).setCallTime();
        try {
            if (TextUtils.isEmpty(userinfo)) {
                LogUcs.e(TAG_LOG, "userInfo is empty.");
                throw new UcsException(ERROR_DC_NO_USERINFO, "userInfo is empty");
            }
            // hasKeyPair sends its own report, so this call produces a second event besides the
            // bindUser one.
            if (!hasKeyPair()) {
                LogUcs.i(TAG_LOG, "keyPair not found");
                throw new UcsException(ERROR_DC_NO_KEY, "keyPair not found");
            }

            SpUtil.putString(TAG_SUBAPPID + TAG_USERINFO, userinfo, context);

            msgBuilder.setStatusCode(0);

            LogUcs.i(TAG_LOG, "bindUser end");
        } catch (UcsException e) {
            LogUcs.e(TAG_LOG, "bindUser UcsException, errorCode: {0}, errorMessage: {1}.", e.getErrorCode(),
                    e.getMessage());
            msgBuilder.setStatusCode((int) ERROR_DC_BIND_USER).setErrorMsg(e.getMessage());
            throw new UcsException(ERROR_DC_BIND_USER, e.getMessage());
        } finally {
            reportEvent(msgBuilder, haCapability, haUrl);
        }
    }

    @Override
    public void bindUser(String userinfo, String subAppId) throws UcsException {
        LogUcs.i(TAG_LOG, "bindUser subAppId start");
        BaseReportMsgBuilder msgBuilder = new SmsReportMsgBuilder().setApiName(ATAG_BIND_USER_SUBAPPID).setCallTime();
        try {
            if (TextUtils.isEmpty(subAppId)) {
                LogUcs.e(TAG_LOG, "subAppId is empty.");
                throw new UcsException(ERROR_DC_NO_SUBAPPID, "subAppId is empty");
            }

            if (!hasKeyPair()) {
                LogUcs.i(TAG_LOG, "keyPair not found");
                throw new UcsException(ERROR_DC_NO_KEY, "keyPair not found");
            }

            if (TextUtils.isEmpty(userinfo)) {
                LogUcs.e(TAG_LOG, "userInfo is empty.");
                throw new UcsException(ERROR_DC_NO_USERINFO, "userInfo is empty");
            }

            // Example: subAppId "a" gives key TAG_SUBAPPID + TAG_USERINFO followed by the 64 hex
            // characters of SHA-256("a"). A failing digest raises 4010, which is rewrapped as 4004
            // below.
            SpUtil.putString(TAG_SUBAPPID + TAG_USERINFO + sha256Hex(subAppId), userinfo, context);

            msgBuilder.setStatusCode(0);

            LogUcs.i(TAG_LOG, "bindUser subAppId end");
        } catch (UcsException e) {
            LogUcs.e(TAG_LOG, "bindUser subAppId UcsException, errorCode: {0}, errorMessage: {1}.", e.getErrorCode(),
                    e.getMessage());
            msgBuilder.setStatusCode((int) ERROR_DC_BIND_USER).setErrorMsg(e.getMessage());
            throw new UcsException(ERROR_DC_BIND_USER, e.getMessage());
        } finally {
            reportEvent(msgBuilder, haCapability, haUrl);
        }
    }

    @Override
    public void deleteKeyPair() throws UcsException {
        LogUcs.i(TAG_LOG, "deleteKeyPair start");
        BaseReportMsgBuilder msgBuilder = new SmsReportMsgBuilder().setApiName(ATAG_DELETE_KEY_PAIR).setCallTime();
        try {
            // Given the shared prefix, so both the plain binding and every subAppId binding match.
            SpUtil.removeStartKeys(TAG_SUBAPPID + TAG_USERINFO, context);

            kmsClient.removeKey(TAG_KEY, null);

            msgBuilder.setStatusCode(0);

            LogUcs.i(TAG_LOG, "deleteKeyPair end");
        } catch (UcsException e) {
            LogUcs.e(TAG_LOG, "deleteKeyPair UcsException, errorCode: {0}, errorMessage: {1}.", e.getErrorCode(),
                    e.getMessage());
            msgBuilder.setStatusCode((int) ERROR_DC_REMOVE_KEY).setErrorMsg(e.getMessage());
            throw new UcsException(ERROR_DC_REMOVE_KEY, e.getMessage());
        } finally {
            reportEvent(msgBuilder, haCapability, haUrl);
        }
    }

    @Override
    public void generateKeyPair() throws UcsException {
        LogUcs.i(TAG_LOG, "generateKeyPair start");
        BaseReportMsgBuilder msgBuilder = new SmsReportMsgBuilder().setApiName(ATAG_GENERATE_KEY_PAIR).setCallTime();
        try {
            if (hasKeyPair()) {
                LogUcs.e(TAG_LOG, "keyPair already generate");
                throw new UcsException(ERROR_DC_GENERATE_KEY, "keyPair already generate");
            }

            // Drops only the plain binding before the new key is made; per-subAppId entries are
            // left as they are.
            SpUtil.remove(TAG_SUBAPPID + TAG_USERINFO, context);

            // Requests a 256-bit key from the NIST P curve entry of KeyAlgorithm under TAG_KEY;
            // the result is stored inside the KMS, and nothing is returned here.
            KmsKeyCtx keyCtx = new KmsKeyCtx();
            keyCtx.setAlias(TAG_KEY);
            keyCtx.setKeyLen(256);
            keyCtx.setKeyAlg(KeyAlgorithm.EC_NIST_P.getIndex());
            keyCtx.setStoreType(0);

            kmsClient.generateKey(keyCtx, null);

            msgBuilder.setStatusCode(0);

            LogUcs.i(TAG_LOG, "generateKeyPair end");
        } catch (UcsException e) {
            LogUcs.e(TAG_LOG, "generateKeyPair UcsException, errorCode: {0}, errorMessage: {1}.", e.getErrorCode(),
                    e.getMessage());
            msgBuilder.setStatusCode((int) ERROR_DC_GENERATE_KEY).setErrorMsg(e.getMessage());
            throw new UcsException(ERROR_DC_GENERATE_KEY, e.getMessage());
        } finally {
            reportEvent(msgBuilder, haCapability, haUrl);
        }
    }

    @Override
    public String generateLoginRequest() throws UcsException {
        LogUcs.i(TAG_LOG, "generateLoginRequest start.");

        return generateLoginRequest(System.currentTimeMillis() / 1000L);
    }

    @Override
    public String generateLoginRequest(long timestamp) throws UcsException {
        LogUcs.i(TAG_LOG, "generateLoginRequest start. timestamp\uff1a{0}", timestamp);
        BaseReportMsgBuilder msgBuilder = new SmsReportMsgBuilder().setApiName(ATAG_GENERATE_LOGIN_REQUEST)
                .setCallTime();
        try {
            if (!hasKeyPair()) {
                LogUcs.e(TAG_LOG, "keyPair not found");
                throw new UcsException(ERROR_DC_NO_KEY, "keyPair not found");
            }

            if (!isUserBound()) {
                LogUcs.e(TAG_LOG, "userInfo not bound");
                throw new UcsException(ERROR_DC_NO_USER, "userInfo not bound");
            }

            KmsSignCtx signCtx = new KmsSignCtx();
            signCtx.setAlias(TAG_KEY);
            signCtx.setSignAlg(SignAlgorithm.SHA256_WITH_ECDSA.getAlgIndex());
            // The signed data is the decimal text of the timestamp in UTF-8; for example, 12345 is
            // signed as the five bytes of "12345". A verifier must rebuild exactly this text from
            // the JSON field.
            signCtx.setData(String.valueOf(timestamp).getBytes(StandardCharsets.UTF_8));

            byte[] sign = kmsClient.sign(signCtx, null);

            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("signAlg", SignAlgorithm.SHA256_WITH_ECDSA.getAlgValue());
            // NO_WRAP keeps the signature on one line inside the JSON string.
            json.put("signature", StringUtil.base64EncodeToString(sign, Base64.NO_WRAP));

            // Read from the same plain key bindUser(String) writes; isUserBound above has already
            // confirmed it is non-empty.
            json.put("userInfo", SpUtil.getString(TAG_SUBAPPID + TAG_USERINFO, null, context));

            msgBuilder.setStatusCode(0);

            LogUcs.i(TAG_LOG, "generateLoginRequest end");

            // The whole JSON text is Base64-encoded without line breaks, so callers get one opaque
            // line rather than JSON.
            return StringUtil.base64EncodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (UcsException e) {
            LogUcs.e(TAG_LOG, "generateLoginRequest UcsException, errorCode: {0}, errorMessage: {1}.",
                    e.getErrorCode(), e.getMessage());
            msgBuilder.setStatusCode((int) ERROR_DC_GENERATE_LOGIN_REQUEST).setErrorMsg(e.getMessage());
            throw new UcsException(ERROR_DC_GENERATE_LOGIN_REQUEST, e.getMessage());
        } catch (JSONException e) {
            LogUcs.e(TAG_LOG, "generateLoginRequest JSONException, errorMessage: {0}.", e.getMessage());
            msgBuilder.setStatusCode((int) ERROR_DC_GENERATE_LOGIN_REQUEST).setErrorMsg(e.getMessage());
            throw new UcsException(ERROR_DC_GENERATE_LOGIN_REQUEST, e.getMessage());
        } finally {
            reportEvent(msgBuilder, haCapability, haUrl);
        }
    }

    @Override
    public String generateLoginRequest(long timestamp, String subAppId) throws UcsException {
        LogUcs.i(TAG_LOG, "generateLoginRequest subAppId start. timestamp\uff1a{0}", timestamp);
        BaseReportMsgBuilder msgBuilder = new SmsReportMsgBuilder().setApiName(ATAG_GENERATE_LOGIN_REQUEST_SUBAPPID)
                .setCallTime();
        try {
            if (TextUtils.isEmpty(subAppId)) {
                LogUcs.e(TAG_LOG, "subAppId is empty.");
                throw new UcsException(ERROR_DC_NO_SUBAPPID, "subAppId is empty");
            }

            if (!isUserBound(subAppId)) {
                LogUcs.e(TAG_LOG, "userInfo not bound");
                throw new UcsException(ERROR_DC_NO_USER, "userInfo not bound");
            }

            if (!hasKeyPair()) {
                LogUcs.e(TAG_LOG, "keyPair not found");
                throw new UcsException(ERROR_DC_NO_KEY, "keyPair not found");
            }

            KmsSignCtx signCtx = new KmsSignCtx();
            signCtx.setSignAlg(SignAlgorithm.SHA256_WITH_ECDSA.getAlgIndex());
            signCtx.setAlias(TAG_KEY);
            signCtx.setData(String.valueOf(timestamp).getBytes(StandardCharsets.UTF_8));

            byte[] sign = kmsClient.sign(signCtx, null);

            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("signAlg", SignAlgorithm.SHA256_WITH_ECDSA.getAlgValue());
            json.put("signature", StringUtil.base64EncodeToString(sign, Base64.NO_WRAP));

            // get userInfo
            json.put("userInfo", SpUtil.getString(TAG_SUBAPPID + TAG_USERINFO + sha256Hex(subAppId), null, context));

            msgBuilder.setStatusCode(0);

            LogUcs.i(TAG_LOG, "generateLoginRequest subAppId end");

            return StringUtil.base64EncodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (UcsException e) {
            LogUcs.e(TAG_LOG, "generateLoginRequest subAppId UcsException, errorCode: {0}, errorMessage: {1}.",
                    e.getErrorCode(), e.getMessage());
            msgBuilder.setStatusCode((int) ERROR_DC_GENERATE_LOGIN_REQUEST).setErrorMsg(e.getMessage());
            throw new UcsException(ERROR_DC_GENERATE_LOGIN_REQUEST, e.getMessage());
        } catch (JSONException e) {
            LogUcs.e(TAG_LOG, "generateLoginRequest subAppId JSONException, errorMessage: {0}.", e.getMessage());
            msgBuilder.setStatusCode((int) ERROR_DC_GENERATE_LOGIN_REQUEST).setErrorMsg(e.getMessage());
            throw new UcsException(ERROR_DC_GENERATE_LOGIN_REQUEST, e.getMessage());
        } finally {
            reportEvent(msgBuilder, haCapability, haUrl);
        }
    }

    @Override
    public String generateLoginRequest(String subAppId) throws UcsException {
        LogUcs.i(TAG_LOG, "generateLoginRequest subAppId start.");

        return generateLoginRequest(System.currentTimeMillis() / 1000L, subAppId);
    }

    @Override
    public String getPublicKey() throws UcsException {
        LogUcs.i(TAG_LOG, "getPublicKey start");
        BaseReportMsgBuilder msgBuilder = new SmsReportMsgBuilder().setApiName(ATAG_CERTIFICATE).setCallTime();
        try {
            if (!hasKeyPair()) {
                LogUcs.i(TAG_LOG, "keyPair not found");
                throw new UcsException(ERROR_DC_NO_KEY, "keyPair not found");
            }

            byte[] pubkey = kmsClient.getPublicKey(TAG_KEY, null);

            msgBuilder.setStatusCode(0);

            LogUcs.i(TAG_LOG, "getPublicKey end");

            return StringUtil.base64EncodeToString(pubkey, Base64.NO_WRAP);
        } catch (UcsException e) {
            LogUcs.e(TAG_LOG, "getPublicKey UcsException, errorCode: {0}, errorMessage: {1}.", e.getErrorCode(),
                    e.getMessage());
            msgBuilder.setStatusCode((int) ERROR_DC_GET_PUBLIC_KEY).setErrorMsg(e.getMessage());
            throw new UcsException(ERROR_DC_GET_PUBLIC_KEY, e.getMessage());
        } finally {
            reportEvent(msgBuilder, haCapability, haUrl);
        }
    }

    @Override
    public boolean hasKeyPair() {
        LogUcs.i(TAG_LOG, "hasKeyPair start");
        BaseReportMsgBuilder msgBuilder = new SmsReportMsgBuilder().setApiName(ATAG_HAS_KEY_PAIR).setCallTime();
        try {
            boolean hasKey = kmsClient.hasKey(TAG_KEY, null);
            msgBuilder.setStatusCode(0);
            LogUcs.i(TAG_LOG, "hasKeyPair end");

            return hasKey;
        } finally {
            reportEvent(msgBuilder, haCapability, haUrl);
        }
    }

    @Override
    public boolean isUserBound() {
        LogUcs.i(TAG_LOG, "isUserBound start");
        BaseReportMsgBuilder msgBuilder = new SmsReportMsgBuilder().setApiName(ATAG_IS_USER_BOUND).setCallTime();
        try {
            msgBuilder.setStatusCode(0);
            return !SpUtil.isEmpty(TAG_SUBAPPID + TAG_USERINFO, context);
        } finally {
            reportEvent(msgBuilder, haCapability, haUrl);
        }
    }

    @Override
    public boolean isUserBound(String subAppId) {
        LogUcs.i(TAG_LOG, "isUserBound subAppId start");
        BaseReportMsgBuilder msgBuilder = new SmsReportMsgBuilder().setApiName(ATAG_IS_USER_BOUND_SUBAPPID)
                .setCallTime();
        try {
            if (TextUtils.isEmpty(subAppId)) {
                LogUcs.e(TAG_LOG, "subAppId is empty.");
                return false;
            }

            msgBuilder.setStatusCode(0);

            return !SpUtil.isEmpty(TAG_SUBAPPID + TAG_USERINFO + sha256Hex(subAppId), context);
        } catch (UcsException e) {
            LogUcs.e(TAG_LOG, "isUserBound subAppId UcsException, errorCode: {0}, errorMessage: {1}.",
                    e.getErrorCode(), e.getMessage());
            return false;
        } finally {
            reportEvent(msgBuilder, haCapability, haUrl);
        }
    }
}
